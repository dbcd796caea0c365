/*
 * Tests for the Contact tab that seed a test server with registrations and family members, then
 * drive HomeActivity as a user would: tap surname rows and buttons, type in the search box,
 * scroll, tap and long-touch. Each test seeds its data before openContactTab, then opens the
 * surname, user, committee and marriage lists through the ContactListTestBase helpers. It checks
 * the member counts, the filtered and sorted names, the detail screens, the numbers that call
 * intents dial, the letter index, and the fast-scroll bar.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactTabJobTest extends ContactListTestBase {

    @Test
    public void contactTabListsSurnamesUsersDetailAndFamily() throws Exception {
        // Amit and Bela go under surname 1 and Chirag under surname 2, and Amit gets a son Kiran,
        // so surname 1 ends up with Amit, Bela, Kiran and the logged-in Ravi.
        String amit = register("Amit", "Kanu", "1", "Textiles", "9000000001");
        register("Bela", "Bhupendra", "1", "", "9000000002");
        register("Chirag", "Kanu", "2", "", "9000000003");
        post("family_member", "action", "add", "user_id", amit, "lang", "en", "your_name", "Kiran", "father_name", "Amit",
                "surname_id", "1", "mobileno", "9111111111", "relationship", "putra", "marital_status", "unmarried");
        openContactTab();

        View surnames = surnameView();
        // Patel shows 4 because the family member Kiran and Ravi count too; Shah holds only
        // Chirag.
        assertEquals("4\nMembers", text(row(surnames, R.id.tv_surname, "Patel"), R.id.tv_total_member));
        assertEquals("1\nMembers", text(row(surnames, R.id.tv_surname, "Shah"), R.id.tv_total_member));
        row(surnames, R.id.tv_surname, "Mehta").performClick();
        // A surname with no members opens no list and only shows a toast.
        assertEquals("No member available", ShadowToast.getTextOfLatestToast());

        View users = openList("userlist");
        // The user list is sorted by first name and includes the family member Kiran.
        assertEquals(List.of("Amit", "Bela", "Kiran", "Ravi"), names(users));
        assertEquals("Patel", activity.getSupportActionBar().getTitle());
        // The search also matches the business field, ignoring case: "TEXTIL" keeps Amit, whose
        // business is "Textiles".
        type(users, "TEXTIL");
        assertEquals(List.of("Amit"), names(users));

        row(users, R.id.tv_name, "Amit").performClick();
        waitUntil(() -> screen("user_detail") != null);
        View detail = screen("user_detail");
        // The detail name joins name, father name and surname.
        assertEquals("Amit Kanu Patel", text(detail, R.id.tv_name));
        assertEquals("Textiles", text(detail, R.id.tv_bname));
        assertEquals("9000000001", call(detail.findViewById(R.id.tv_mobile)));
        detail.findViewById(R.id.tv_family_member).performClick();
        waitUntil(() -> row(detail, R.id.tv_name, "Kiran") != null);
        View kiran = row(detail, R.id.tv_name, "Kiran");
        // The relationship stored as "putra" reads "SON" in the family list but "Son" on the
        // member detail screen.
        assertEquals("SON", text(kiran, R.id.tv_relationship));
        assertEquals("9111111111", call(kiran.findViewById(R.id.tv_mobileno)));

        kiran.performClick();
        waitUntil(() -> screen("member_detail") != null);
        View member = screen("member_detail");
        assertEquals("Kiran Amit Patel", text(member, R.id.tv_name));
        assertEquals("Son", text(member, R.id.tv_relationship));
        assertEquals("9111111111", call(member.findViewById(R.id.tv_mobile)));
        member.findViewById(R.id.iv_back).performClick();
        waitUntil(() -> screen("user_detail") != null);
        assertNotNull(row(screen("user_detail"), R.id.tv_name, "Kiran"));
    }

    @Test
    public void letterIndexListsFirstLettersAndTheBarScrollsToOne() throws Exception {
        // The lower-case "anil" checks that index letters ignore case. Every user is also a
        // committee member and a marriage subject, so all three lists hold the same people.
        for (String name : new String[] {"Amit", "anil", "Bela", "Chirag", "Dipa", "Esha", "Farhan", "Gopal", "Hema", "Ishan", "Jay"}) {
            server.setCommittee(register(name, "Kanu", "1", "", "9000000001", "is_marriage_subject", "true"), true);
        }
        openContactTab();
        List<String> letters = List.of("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "R");
        for (String tag : new String[] {"userlist", "committee_member", "marriage_releted"}) {
            RecyclerView list = openList(tag).findViewById(R.id.fast_scroller_recycler);
            SectionIndexer index = (SectionIndexer) list.getAdapter();
            int count = list.getAdapter().getItemCount();
            // count-1 sections cover count rows because Amit and anil share A. If Ravi is in the
            // list, count is 12 and the letters run A to J plus R; if not, count is 11 and they
            // run A to J.
            assertEquals(tag, letters.subList(0, count - 1), Arrays.asList(index.getSections()));
            assertEquals(0, index.getPositionForSection(0));
            // B starts at row 2 because both A names come first.
            assertEquals(2, index.getPositionForSection(1));
            assertEquals(count - 1, index.getPositionForSection(count - 2));

            // Starting from row 0 means the bar jump is the only thing that can move the list to
            // row 4.
            list.scrollToPosition(0);
            settle();
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
            // The touch lands 5 px inside the right edge, in the middle of band 3 of count-1 equal
            // bands. That band is D, whose first row is 4: two A rows, then B at 2 and C at 3.
            float x = list.getWidth() - 5, y = list.getHeight() * 3.5f / (count - 1);
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            settle();
            assertEquals(tag, 4, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
            // Returning to the Contact tab lets the next openList start from the surname screen.
            backToContactTab();
        }
    }

    /**
     * Amit's son comes back from the server with an empty name and no business or mobile. He gets no index letter,
     * and a row reused from him to Amit and back shows, and opens, the member it holds now.
     */
    @Test
    public void rowsReusedBetweenAMemberWithAnEmptyNameAndAnotherShowTheirOwnData() throws Exception {
        String amit = register("Amit", "Kanu", "1", "Textiles", "9000000001", "is_marriage_subject", "true");
        JSONObject son = post("family_member", "action", "add", "user_id", amit, "lang", "en", "your_name", "Kiran",
                "father_name", "Amit", "surname_id", "1", "is_marriage_subject", "true").getJSONArray("result").getJSONObject(0);
        // Editing the son's name to "" makes the server return an empty name.
        post("family_member", "action", "edit", "user_id", son.getString("user_id"), "pid", amit, "lang", "en", "your_name", "");
        server.setCommittee(amit, true);
        server.setCommittee(son.getString("user_id"), true);
        openContactTab();
        for (String tag : new String[] {"userlist", "committee_member", "marriage_releted"}) {
            View list = openList(tag);
            SectionIndexer index = (SectionIndexer) ((RecyclerView) list.findViewById(R.id.fast_scroller_recycler)).getAdapter();
            assertEquals(tag, "A", index.getSections()[0]);
            // The empty-named son sorts to row 0 and gets no letter, so the A section starts at
            // row 1.
            assertEquals(tag, 1, index.getPositionForSection(0));
            // Filtering on Amit's business puts Amit into row 0, so the row that held the son now
            // shows Amit's profession and mobile.
            type(list, "Textil");
            View row = rowAt(list, 0);
            assertTrue(tag, shown(row.findViewById(R.id.tv_profession)) && shown(row.findViewById(R.id.tv_mobileno)));
            type(list, "");
            row = rowAt(list, 0);
            // After the filter is cleared, row 0 shows the son again and its avatar view's text is
            // empty, not a letter left over from Amit.
            assertEquals(tag, "", field(row.findViewById(R.id.iv_profile_img), "text"));
            if (tag.equals("userlist")) {
                row.performClick();
                waitUntil(() -> screen("user_detail") != null);
                View detail = screen("user_detail");
                // The leading space is the son's empty name followed by his father name and
                // surname.
                assertEquals(" Amit Patel", text(detail, R.id.tv_name));
                detail.findViewById(R.id.tv_family_member).performClick();
                // The wait needs both a single family row and that row laid out before it can be
                // tapped.
                waitUntil(() -> rowCount(detail) == 1 && rowAt(detail, 0) != null);
                rowAt(detail, 0).performClick();
                waitUntil(() -> screen("member_detail") != null);
            }
            backToContactTab();
        }
    }
}
