package com.nordetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.profile.SurnameFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Helpers shared by the contact-tab and member-list tests. */
abstract class ContactListTestBase extends AppTestBase {
    protected HomeActivity activity;

    /** Registers a user from another device; extra keys (e.g. is_marriage_subject) are sent as given. Returns its user_id. */
    protected String register(String name, String father, String surnameId, String business, String mobile, String... extra) throws Exception {
        List<String> form = new ArrayList<>(List.of("username", name.toLowerCase(), "password", "secret123", "lang", "en",
                "your_name", name, "father_name", father, "mobileno", mobile, "surname_id", surnameId, "business", business,
                "gender", "female", "blood_group", "B+", "marital_status", "married"));
        form.addAll(List.of(extra));
        return post("register", form.toArray(new String[0])).getJSONObject("result").getString("user_id");
    }

    /** Logs in, opens HomeActivity and taps the Contact tab (tab 1, SurnameFragment). */
    protected void openContactTab() throws Exception {
        grantPermissions();
        logIn("ravi", "secret123", "Ravi");
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        waitUntil(() -> row(surnameView(), R.id.tv_surname, "Patel") != null);
    }

    /** From the Contact tab, opens a list the way a user does: "userlist" (the Patel row), "committee_member" or "marriage_releted". */
    protected View openList(String tag) {
        View surnames = surnameView();
        if (tag.equals("userlist")) {
            row(surnames, R.id.tv_surname, "Patel").performClick();
        } else {
            surnames.findViewById(tag.equals("committee_member") ? R.id.btncommitte_member : R.id.btnmarriage_subject).performClick();
        }
        waitUntil(() -> screen(tag) != null && !names(screen(tag)).isEmpty());
        return screen(tag);
    }

    /** Presses Back until the Contact tab shows again. */
    protected void backToContactTab() {
        for (int i = 0; i < 4 && !shown(surnameView()); i++) {
            activity.onBackPressed();
            settle();
        }
        assertTrue(shown(surnameView()));
    }

    protected View surnameView() {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("home_tab");
        for (Fragment f : tabs == null || !tabs.isAdded() ? List.<Fragment>of() : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof SurnameFragment) return f.getView();
        }
        return null;
    }

    protected View screen(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isResumed() ? null : f.getView();
    }

    /** The number of rows of the list shown in root (the surname or family ListView, or the RecyclerView). */
    protected static int rowCount(View root) {
        ListView listView = root.findViewById(R.id.listView);
        RecyclerView list = root.findViewById(R.id.fast_scroller_recycler);
        return listView != null ? listView.getCount() : list.isShown() ? list.getAdapter().getItemCount() : 0;
    }

    /** Row i of the list shown in root, scrolled on screen as a user would, or null if not laid out yet. */
    protected static View rowAt(View root, int i) {
        ListView listView = root.findViewById(R.id.listView);
        RecyclerView list = root.findViewById(R.id.fast_scroller_recycler);
        if (listView != null) listView.setSelection(i); else list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (listView != null) return listView.getChildAt(i - listView.getFirstVisiblePosition());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    /** The row whose text view textId starts with text, scrolled on screen, or null. */
    protected static View row(View root, int textId, String text) {
        for (int i = 0; root != null && i < rowCount(root); i++) {
            View row = rowAt(root, i);
            if (row != null && ((TextView) row.findViewById(textId)).getText().toString().startsWith(text)) return row;
        }
        return null;
    }

    /** First names of the rows the list in root shows now. */
    protected static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rowCount(root); i++) {
            View row = rowAt(root, i);
            if (row != null) names.add(text(row, R.id.tv_name).split(" ")[0]);
        }
        return names;
    }

    protected static void type(View root, String text) {
        ((TextView) root.findViewById(R.id.simpleSearchView)).setText(text);
    }

    /** Taps view and returns the number an ACTION_CALL it fired dials. */
    protected String call(View view) {
        view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && Intent.ACTION_CALL.equals(intent.getAction()) ? intent.getData().getSchemeSpecificPart() : null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
