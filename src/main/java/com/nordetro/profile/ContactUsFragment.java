/*
 * Shows a contact screen with a rounded logo, a satellite map holding one fixed marker, a call
 * button and a mail button. The call button dials the number shown in the call text, and the mail
 * button opens a chooser to write to the shown address. The embedded MapView is driven by this
 * fragment's lifecycle callbacks. Resuming swaps the toolbar's drawer icon for an up arrow that
 * pops the back stack.
 */
package com.nordetro.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.AppUtils;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ContactUsFragment extends Fragment {
    public ImageView callButton;
    public TextView callNoView;
    public ImageView mailButton;
    public TextView mailView;
    public MapView mapView;
    public TextView villageView;
    /**
     * Set when the map becomes ready; null until then.
     */
    GoogleMap googleMap;

    @Override
    public void onResume() {
        // The map view is resumed along with the fragment and is paused in onStop rather than in
        // onPause.
        this.mapView.onResume();
        super.onResume();
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("contact_us"));
        // The toolbar changes are guarded, so a missing toggle or action bar only prints the
        // error.
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactUsFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mapView.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_contact_us, viewGroup, false);
        this.callNoView = inflate.findViewById(R.id.tv_call_no);
        this.mailView = inflate.findViewById(R.id.tv_mail);
        this.villageView = inflate.findViewById(R.id.tv_village_location);
        this.callButton = inflate.findViewById(R.id.iv_call);
        this.mailButton = inflate.findViewById(R.id.iv_mail);
        // Loads the bundled logo with corners rounded by radius 10 and no margin.
        Picasso.get().load(R.drawable.pd_logo).transform(new RoundedCornersTransformation(10, 0)).into((ImageView) inflate.findViewById(R.id.iv_logo));
        this.mapView = inflate.findViewById(R.id.mapView);
        // The map view receives this bundle and is also driven from onResume, onStop, onLowMemory
        // and onDestroyView. Keep those calls together when moving the map.
        this.mapView.onCreate(bundle);
        // Map setup waits for the asynchronous ready callback. It then sets satellite view, adds
        // one marker titled with the "gam_name" label, and centres the camera on the same point at
        // zoom 16.
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ContactUsFragment.this.googleMap = googleMap;
                ContactUsFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                LatLng latLng = new LatLng(21.572477, 71.0922678);
                ContactUsFragment.this.googleMap.addMarker(new MarkerOptions().position(latLng).title(App.getLabel("gam_name")));
                ContactUsFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.572477, 71.0922678), 16.0f));
                MapsInitializer.initialize(ContactUsFragment.this.getActivity());
            }
        });
        this.villageView.setText(App.getLabel("our_village_location"));
        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                // Dials whatever text the call field holds. This code never sets that text, so it
                // comes from the layout.
                HomeActivity.messenger.callPhone(ContactUsFragment.this.callNoView.getText().toString());
            }
        });
        this.mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                // Builds an ACTION_SEND with message/rfc822 type. The recipient goes in as a
                // String array, as the EMAIL extra expects, and the subject is the app name.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{ContactUsFragment.this.mailView.getText().toString()});
                intent.putExtra("android.intent.extra.SUBJECT", ContactUsFragment.this.getResources().getString(R.string.app_name));
                // The chooser is started inside a try, so a device with no handler gets a toast
                // instead of a crash.
                try {
                    ContactUsFragment.this.startActivity(Intent.createChooser(intent, App.getLabel("send_mail")));
                } catch (ActivityNotFoundException e) {
                    HomeActivity.messenger.showToast(App.getLabel("no_email_client_install"));
                }
            }
        });
        setHasOptionsMenu(false);
        return inflate;
    }

}
