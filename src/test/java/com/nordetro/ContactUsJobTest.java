/*
 * Opens Contact us from HomeActivity's navigation drawer and checks the screen's title and label
 * against App.getLabel. It fetches the GoogleMap through the fragment's mapView to check its type,
 * its single marker and its camera. It then taps the call and mail icons and checks the intents
 * they start.
 */
package com.nordetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.profile.ContactUsFragment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactUsJobTest extends AppTestBase {

    @Test
    public void contactUsShowsTheVillageMapAndHandsCallAndMailToThePlatform() throws Exception {
        logIn("asha", "password1", "Asha");
        grantPermissions();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_contact_us, 0);
        settle();

        ContactUsFragment contact = (ContactUsFragment) home.getSupportFragmentManager().findFragmentByTag("contact_us");
        assertEquals(App.getLabel("contact_us"), home.getSupportActionBar().getTitle());
        assertEquals(App.getLabel("our_village_location"), ((TextView) home.findViewById(R.id.tv_village_location)).getText().toString());
        // The callback runs later on the main looper, so the map is kept in an AtomicReference
        // that the lambda can set and the wait can poll.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        contact.mapView.getMapAsync(map::set);
        waitUntil(() -> map.get() != null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.get().getMapType());
        assertEquals(1, map.get().getMarkers().size());
        Marker marker = map.get().getMarkers().get(0);
        assertEquals(App.getLabel("gam_name"), marker.getTitle());
        // A delta of 0 requires exactly these coordinates, both for the marker and for the camera
        // target below.
        assertEquals(21.572477, marker.getPosition().latitude, 0);
        assertEquals(71.0922678, marker.getPosition().longitude, 0);
        assertEquals(21.572477, map.get().getCameraPosition().target.latitude, 0);
        assertEquals(71.0922678, map.get().getCameraPosition().target.longitude, 0);
        assertEquals(16f, map.get().getCameraPosition().zoom, 0);

        home.findViewById(R.id.iv_call).performClick();
        // getNextStartedActivity removes the intent it returns, so the mail tap below reads its
        // own intent and not this call.
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the contact_phone string resource behind a "tel:" scheme.
        assertEquals("tel:" + home.getString(R.string.contact_phone), call.getDataString());

        home.findViewById(R.id.iv_mail).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(App.getLabel("send_mail"), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser only wraps the real send intent, which it carries in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type is what offers the send to email apps.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{home.getString(R.string.contact_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
