/*
 * Tests of the committee and marriage member lists reached from the contact tab, and of their
 * search. Users are registered on the test server with a first name, a father name, a number, a
 * business and a mobile number. setCommittee, or an extra is_marriage_subject pair, puts a user on
 * a list. Each list is opened, searched by typing into it, and its rows are checked by name, for
 * the number a tap on the mobile field calls, and for the member detail it opens. The logged-in
 * user Ravi also appears in the lists where the server places him.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MemberListsJobTest extends ContactListTestBase {

    @Test
    public void committeeAndMarriageButtonsListMembersWithSearchCallAndDetail() throws Exception {
        // register returns the new user id, which setCommittee takes to mark the user as a
        // committee member.
        server.setCommittee(register("Amit", "Kanu", "1", "Textiles", "9000000001"), true);
        server.setCommittee(register("Bela", "Bhupendra", "2", "", "9000000002"), true);
        register("Chirag", "Kanu", "2", "", "9000000003", "is_marriage_subject", "true");
        register("Dipa", "Mahesh", "3", "Tailor", "9000000004", "is_marriage_subject", "true");
        openContactTab();

        // Among the committee rows, "SHAH" matches only Bela; in the marriage list below, "tailor"
        // matches Dipa's business "Tailor" regardless of case.
        openMember("committee_member", "Committee Members", List.of("Amit", "Bela"), "SHAH", "Bela", "9000000002");
        assertEquals("Yes", text(screen("member_detail"), R.id.tv_commitee));
        backToContactTab();

        openMember("marriage_releted", "Marriage Related", List.of("Chirag", "Dipa"), "tailor", "Dipa", "9000000004");
        assertEquals("Yes", text(screen("member_detail"), R.id.tv_marriage));
    }

    /** Opens the list tag, checks its title and rows, searches, calls the found row, then opens its member detail. */
    private void openMember(String tag, String title, List<String> all, String query, String found, String mobile) {
        View list = openList(tag);
        assertEquals(title, activity.getSupportActionBar().getTitle());
        // Names are compared in list order, so the order of the rows is checked too.
        assertEquals(all, names(list));
        type(list, query);
        assertEquals(List.of(found), names(list));
        View row = row(list, R.id.tv_name, found);
        // call() reports the number dialled by tapping the mobile field, which must be the found
        // member's own number.
        assertEquals(mobile, call(row.findViewById(R.id.tv_mobileno)));
        row.performClick();
        waitUntil(() -> screen("member_detail") != null);
        View member = screen("member_detail");
        // Only the first word of the detail name is compared, since the screen adds more names
        // after it.
        assertEquals(found, text(member, R.id.tv_name).split(" ")[0]);
        assertEquals(App.getLabel("gen_female"), text(member, R.id.tv_gender));
        assertEquals(mobile, call(member.findViewById(R.id.tv_mobile)));
    }

    @Test
    public void searchMatchesAnyOfFiveFieldsIgnoringCase() throws Exception {
        for (String[] u : new String[][] {{"Amit", "Kanu", "1", "Textiles", "9000000001"}, {"Bela", "Bhupendra", "1", "", "9000012345"},
                {"Chirag", "Kanu", "2", "", "9000000003"}}) {
            server.setCommittee(register(u[0], u[1], u[2], u[3], u[4], "is_marriage_subject", "true"), true);
        }
        // query -> every user it matches (Ravi: the logged-in Patel, father Ramesh, no business)
        Map<String, List<String>> matches = new LinkedHashMap<>();
        matches.put("AMI", List.of("Amit"));
        matches.put("bhUP", List.of("Bela"));
        // One query can match several users at once, here Amit, Bela and Ravi.
        matches.put("pAtEl", List.of("Amit", "Bela", "Ravi"));
        matches.put("tExTiL", List.of("Amit"));
        matches.put("12345", List.of("Bela"));
        matches.put("zz", List.of());
        // An empty query brings back every row.
        matches.put("", List.of("Amit", "Bela", "Chirag", "Ravi"));
        openContactTab();
        for (String tag : new String[] {"userlist", "committee_member", "marriage_releted"}) {
            View list = openList(tag);
            List<String> all = names(list);
            for (Map.Entry<String, List<String>> m : matches.entrySet()) {
                type(list, m.getKey());
                List<String> expected = new ArrayList<>(m.getValue());
                // retainAll limits each expectation to the users that this list shows while
                // keeping the expected order, so Ravi counts only where he is listed.
                expected.retainAll(all);
                assertEquals(tag + " \"" + m.getKey() + "\"", expected, names(list));
            }
            backToContactTab();
        }
    }
}
