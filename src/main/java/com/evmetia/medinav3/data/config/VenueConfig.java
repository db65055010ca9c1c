/*
 * Maps a venue's config JSON onto plain objects through Gson. The top-level keys
 * permission_screen, android and category_override fill the three fields, and each nested object
 * has its own class. A key that is absent leaves its field as the initialiser set it, so
 * permissionScreen and the override list stay null while android keeps its empty instance.
 */
package com.evmetia.medinav3.data.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The parts of a venue's config JSON read through Gson: the permission screen links, the Android
 * map and distance settings (defaults when the venue sets none), and the category name overrides.
 */
public class VenueConfig {

    @SerializedName("permission_screen")
    private PermissionScreen permissionScreen;
    /**
     * Initialised here so that a JSON without an android key still gives an Android whose units
     * are null and whose maximum altitude is 0.
     */
    @SerializedName("android")
    private Android android = new Android();
    @SerializedName("category_override")
    private List<CategoryOverride> categoryOverrideList;

    public PermissionScreen getPermissionScreen() {
        return permissionScreen;
    }

    public Android getAndroid() {
        return android;
    }

    public List<CategoryOverride> getCategoryOverrideList() {
        return categoryOverrideList;
    }

    /**
     * Holds the privacy and terms links; each one is null when its key is missing.
     */
    public static class PermissionScreen {
        private Link privacy;
        private Link terms;

        public Link getPrivacy() {
            return privacy;
        }

        public Link getTerms() {
            return terms;
        }
    }

    /**
     * A link with its label: value is the URL, text the shown name.
     */
    public static class Link {
        /**
         * These fields have no SerializedName, so the JSON keys are the field names text and
         * value.
         */
        private String text;
        private String value;

        public String getText() {
            return text;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Android {
        @SerializedName("global_search_distance_unit")
        private String globalSearchDistanceUnit;
        @SerializedName("navigation_distance_unit")
        private String navigationDistanceUnit;
        @SerializedName("step_list_distance_unit")
        private String stepListDistanceUnit;
        /**
         * A primitive, so it reads as 0 when the key is absent.
         */
        @SerializedName("maximum_altitude")
        private int maximumAltitude;

        public String getGlobalSearchDistanceUnit() {
            return globalSearchDistanceUnit;
        }

        public String getNavigationDistanceUnit() {
            return navigationDistanceUnit;
        }

        public String getStepListDistanceUnit() {
            return stepListDistanceUnit;
        }

        public int getMaximumAltitude() {
            return maximumAltitude;
        }
    }

    /**
     * One override entry, read from the JSON keys model and name.
     */
    public static class CategoryOverride {
        private String model;
        private String name;

        public String getModel() {
            return model;
        }

        public String getName() {
            return name;
        }
    }
}
