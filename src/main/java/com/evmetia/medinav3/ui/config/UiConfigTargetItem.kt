/*
 * Describes one configured target item: a call string choosing its action and a display name, both
 * filled by Gson through @Expose. The companion holds the call strings listed as supported and the
 * key strings for deep-link types. Nothing here checks call against them, so any string from the
 * config is kept.
 */
package com.evmetia.medinav3.ui.config

import com.google.gson.annotations.Expose

/**
 * Both fields default to null, so a JSON object missing call gives an item whose call equals none
 * of the constants below.
 */
data class UiConfigTargetItem(
    @Expose // Parsed from JSON config file (call type)
    var call: String? = null,
    @Expose // Parsed from JSON config file (display name)
    var name: String? = null
) {
    companion object {
        // Supported call types
        const val CALL_TYPE_2_LEVEL_FILTER = "didPressTwoLevelFilter"
        const val CALL_TYPE_CAMPUS_LOCATIONS = "didPressCampusLocations"
        const val CALL_TYPE_COMPASS_FAQ = "didPressCompassFaq"
        const val CALL_TYPE_DIRECTORY = "didPressDirectory"
        const val CALL_TYPE_DISABLED = "didPressDisabled"
        const val CALL_TYPE_FAVORITES = "didPressFavorites"
        const val CALL_TYPE_FILTER = "didPressFilter"
        const val CALL_TYPE_FILTER_GROUPED = "didPressFilterGrouped"
        const val CALL_TYPE_HOUSEKEEPING = "didPressHousekeeping"
        const val CALL_TYPE_MAP = "didPressMap"
        const val CALL_TYPE_MEET_ME = "didPressMeetMe"
        const val CALL_TYPE_NEWS = "didPressNews"
        const val CALL_TYPE_PARKING = "didPressParking"
        const val CALL_TYPE_PRIVACY_POLICY = "didPressPrivacyPolicy"
        const val CALL_TYPE_SETTINGS = "didPressSettings"
        const val CALL_TYPE_SHUTTLE = "didPressShuttle"
        const val CALL_TYPE_SURVEYS = "didPressSurveys"
        const val CALL_TYPE_TERMS_OF_USE = "didPressTermsOfUse"
        const val CALL_TYPE_APP_URL = "didPressOpenAppUrl"
        const val CALL_TYPE_URL = "didPressOpenUrl"
        const val CALL_TYPE_SHARE = "didPressShare"
        const val CALL_TYPE_TELEPHONE = "didPressTelephone"

        // Supported deep link types
        const val DEEPLINK_APP_URL = "appURL"
        /**
         * The store link keys share the deep-link group with appURL.
         */
        const val APP_STORE_URL = "itunesURL"
        const val PLAY_STORE_URL = "googlePlayURL"
    }
}
