package com.galmetia;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: Robolectric has no Play services, so GoogleApiAvailability reports them missing;
 * with this shadow in @Config(shadows = ...) the app sees them available.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesAvailable {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Every context gets SUCCESS, so each availability check made while this shadow is active
        // passes.
        return ConnectionResult.SUCCESS;
    }
}
