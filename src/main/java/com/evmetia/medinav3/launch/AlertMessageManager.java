package com.evmetia.medinav3.launch;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, for this run of the app, the venues whose emergency alert the user has already
 * dismissed, so it is not shown again on every screen.
 */
public class AlertMessageManager {

    private static AlertMessageManager instance;

    private final Set<Integer> campuses = new HashSet<>();

    private AlertMessageManager() {

    }

    public static synchronized AlertMessageManager getInstance() {
        if (instance == null) {
            instance = new AlertMessageManager();
        }
        return instance;
    }

    public boolean wasAlertDisplayedForVenue(Integer venueId) {
        return campuses.contains(venueId);
    }

    public void addCampus(Integer venueId) {
        campuses.add(venueId);
    }
}
