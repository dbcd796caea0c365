package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordetro.Activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartJobsTest extends AppTestBase {

    @Test
    public void startShowsLanguageScreenAndCachesWordsAndSurnames() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(shown(activity.findViewById(R.id.btn_english)));
        assertTrue(shown(activity.findViewById(R.id.btn_gujarati)));
        waitUntil(() -> !App.preferences.getString("words").isEmpty()
                && !App.preferences.getString("surname_data").isEmpty());
        assertEquals(post("word", "lang", "en").getJSONObject("result").getString("login"), App.getLabel("login"));
    }
}
