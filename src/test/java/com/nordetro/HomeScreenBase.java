package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;


import org.robolectric.Robolectric;

/** Helpers for the jobs under HomeActivity: reaching it as a logged-in user does, and finding its screens. */
public abstract class HomeScreenBase extends AppTestBase {

    /** A logged-in user starts the app and picks English; SplashFragment then hands over to HomeActivity. */
    protected static HomeActivity openHome() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_english).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    protected static <T extends Fragment> T screen(HomeActivity home, Class<T> type) {
        T found = find(home.getSupportFragmentManager(), type);
        if (found == null) throw new AssertionError(type.getSimpleName() + " not shown");
        return found;
    }

    /** The home tabs live in HomeTabFragment's child fragment manager. */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** The next activity the screen started, waiting for background downloads that end in it. */
    protected static Intent nextStarted(HomeActivity home) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The laid-out row view at a list position, scrolled into view as a user would. */
    protected static View row(ListView list, int position) {
        list.setSelection(position);
        waitUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
