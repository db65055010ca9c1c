/*
 * Checks that the shared FavoritesManager stores a favorite, finds it again by its field values
 * rather than by the same object, counts it under its venue and drops it when removed. The
 * activity built in setUp is the Context that add, get and remove use.
 */
package com.evmetia.medinav3.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.evmetia.sdk.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSdk.start(RuntimeEnvironment.getApplication());
        // An AppCompatActivity taken through setup supplies a live Context for the manager's
        // storage calls.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void favoritesAreKeptPerVenueUntilRemoved() {
        FavoritesManager manager = FavoritesManager.getInstance();
        // The first argument matches the venue id passed to getFavorites below.
        Favorite clinic = new Favorite(1, 7, "P-CLIN-1", "Cardiology Clinic", "1 Sample Road", true, false);
        manager.addFavorite(activity, clinic);

        // The profile checks with a new Favorite of the same fields, and the staff id is not part
        // of the check.
        Favorite same = new Favorite(1, 7, "P-CLIN-1", "Cardiology Clinic", "1 Sample Road", true, false);
        same.setStaffId(3);
        assertTrue(manager.doesExists(same));
        // Both of these misses also carry an empty address, so each one differs in more than one
        // field.
        assertFalse(manager.doesExists(new Favorite(2, 7, "P-CLIN-1", "Cardiology Clinic", "", true, false)));
        assertFalse(manager.doesExists(new Favorite(1, 7, "P-CLIN-1", "Cardiology Clinic", "", true, true)));
        // Exactly one favorite is stored for venue 1.
        assertEquals(1, manager.getFavorites(activity, 1).size());

        // Removal is asked with `same`, a separate object, and the original is then no longer
        // found, so removal also matches by fields.
        manager.removeFavorite(activity, same);
        assertFalse(manager.doesExists(clinic));
    }
}
