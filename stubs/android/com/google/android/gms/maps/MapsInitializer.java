// Stand-in for Google Maps' MapsInitializer: there is no Maps renderer to load, so it always
// reports success (ConnectionResult.SUCCESS = 0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
