/*
 * Stores the favorites of each venue in the preferences as a Favorite array under "favorites_"
 * plus the venue id, for example "favorites_12". Each change reads the whole list, edits it and
 * writes it all back. Membership is tested with Favorite.sameAs rather than equals, so addFavorite
 * skips a favorite that matches one already stored.
 */
package com.evmetia.medinav3.favorites;

import android.app.Activity;
import android.content.Context;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the favorites on the device, one list per venue, in the app preferences.
 */
public class FavoritesManager {

    private static final String KEY_PREFIX = "favorites_";

    private static FavoritesManager instance;

    /**
     * Lazily creates the one shared instance, and synchronized keeps two threads from each making
     * one.
     */
    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    /**
     * Favorites of a venue in the order they were added.
     */
    public List<Favorite> getFavorites(Context context, int venueId) {
        Favorite[] stored = (Favorite[]) SharedPreferencesUtils.getFromPreferences(context, KEY_PREFIX + venueId, Favorite[].class);
        // Copies into an ArrayList because Arrays.asList is fixed-size and the add and remove
        // callers need a list that can grow and shrink. A venue with nothing stored gives an empty
        // list.
        return stored == null ? new ArrayList<Favorite>() : new ArrayList<>(Arrays.asList(stored));
    }

    public boolean doesExists(Favorite favorite) {
        // Reads through App.get() as the context, so it can be called without an activity.
        return indexOf(getFavorites(App.get(), favorite.getVenueId()), favorite) >= 0;
    }

    public void addFavorite(Activity activity, Favorite favorite) {
        List<Favorite> favorites = getFavorites(activity, favorite.getVenueId());
        if (indexOf(favorites, favorite) < 0) {
            favorites.add(favorite);
            save(activity, favorite.getVenueId(), favorites);
        }
    }

    public void removeFavorite(Activity activity, Favorite favorite) {
        List<Favorite> favorites = getFavorites(activity, favorite.getVenueId());
        int index = indexOf(favorites, favorite);
        if (index >= 0) {
            // Removes by index, so the list's own equals never decides which entry goes.
            favorites.remove(index);
            save(activity, favorite.getVenueId(), favorites);
        }
    }

    private void save(Context context, int venueId, List<Favorite> favorites) {
        // Replaces the venue's whole stored array, so an empty list stores an empty array rather
        // than deleting the key.
        SharedPreferencesUtils.saveToPreferences(context, KEY_PREFIX + venueId, favorites.toArray(new Favorite[0]));
    }

    private int indexOf(List<Favorite> favorites, Favorite favorite) {
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).sameAs(favorite)) return i;
        }
        return -1;
    }
}
