/*
 * Keeps the SDK handle and one location provider in static fields. init builds a
 * LocationServicePolestar and initializes it before publishing it, so getLocationProvider returns
 * null until init has run.
 */
package com.evmetia.sdk.location;

import android.util.Log;

import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;
import com.evmetia.sdk.location.manager.LocationService;
import com.evmetia.sdk.location.manager.impl.LocationServicePolestar;

/**
 * Process-wide holder of the location provider. Each init builds a new provider with the
 * "api_key" currently in CoreKit.config.
 */
public class LocationKit {
    public static final String TAG = LocationKit.class.getSimpleName();

    private static IEvmetiaSdk evmetiaSdk;

    private static LocationService locationProvider;

    public static void init(IEvmetiaSdk evmetiaSdk) {
        Log.d(Config.TAG, "com.evmetia.sdk.location.LocationKit.init()");
        LocationKit.evmetiaSdk = evmetiaSdk;

        LocationService provider = new LocationServicePolestar();
        // The key is null when config has no api_key; the provider receives it as is.
        provider.init(evmetiaSdk.getContext(), CoreKit.config().getString("api_key", null));
        locationProvider = provider;
    }

    public static LocationService getLocationProvider() {
        return locationProvider;
    }

    public static IEvmetiaSdk getEvmetiaSdk() {
        return evmetiaSdk;
    }
}
