/*
 * Holds one campus's UI configuration and builds it from a JSON document read from the files
 * directory or from assets. The campusUIParsedJson getter reads and parses the document once and
 * caches the list of campus configs in uiJsonSaved until resetLocalUi clears it. parseJsonUI
 * splits the document into configs, and parseJsonCampus fills each config's sections with a Gson
 * that reads only @Expose fields. initLocalUi picks the config whose name matches the current
 * campus id, or else the first one, and copies its sections into this instance. Registered
 * listeners are called in turn by notifyUiChangedListeners with a reference string.
 */
package com.evmetia.medinav3.ui.config

import android.text.TextUtils
import android.util.Log
import com.evmetia.medinav3.App
import com.evmetia.medinav3.ui.config.landmark.UiArrowImage
import com.evmetia.medinav3.ui.config.landmark.UiConfigLandmark
import com.evmetia.medinav3.ui.config.landmark.UiLandmark
import com.evmetia.medinav3.ui.config.walkthrough.UiConfigWalkthrough
import com.evmetia.medinav3.utils.JsonUtils
import com.evmetia.medinav3.utils.SharedPreferencesUtils
import com.evmetia.sdk.EvmetiaSdk
import com.evmetia.sdk.core.utils.FileHelper
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.LinkedHashMap
import org.json.JSONException
import org.json.JSONObject

data class UiConfig(
    @Expose var name: String? = null,
    @Expose var directory: UiConfigDirectory? = null,
    @Expose var general: UiConfigGeneral? = null,
    @Expose var menu: UiConfigMenu? = null,
    @Expose var navigation: UiConfigNavigation? = null,
    @Expose var profile: UiConfigProfile? = null,
    @Expose var queries: UiConfigQueries? = null,
    @Expose var staffProfile: UiConfigProfile? = null,
    @Expose private var targets: UiConfigTargets? = null,
    @Expose var map: UiConfigMap? = null,
    var landmark: UiConfigLandmark? = null,
    @Expose var walkthrough: UiConfigWalkthrough? = null
) {
    /**
     * Cache of parsed campus configs; while it is null, the next campusUIParsedJson access reads
     * and parses the file again.
     */
    private var uiJsonSaved: MutableList<UiConfig?>? = null
    /**
     * Created on the first add, so remove and notify do nothing while it is still null.
     */
    private var onUiChangedListeners: MutableList<UiChangedListener>? = null

    /**
     * No duplicate check is made, so a listener added twice is called twice per notification.
     */
    fun addOnUiChangedListener(listener: UiChangedListener) {
        if (onUiChangedListeners == null) {
            onUiChangedListeners = ArrayList()
        }
        onUiChangedListeners!!.add(listener)
    }

    fun removeOnUiChangedListener(listener: UiChangedListener?) {
        onUiChangedListeners?.remove(listener)
    }

    fun notifyUiChangedListeners(reference: String?) {
        // Listeners run in the order they were added, on the caller's thread.
        onUiChangedListeners?.forEach { listener: UiChangedListener -> listener.onUiChanged(reference) }
    }

    /**
     * Returns an empty list for null input or a document with neither key. On a JSONException
     * inside the "campus" object, configs parsed before it are kept. Example:
     * {"campus":{"a":{...},"b":{...}}} gives two configs, named "a" and "b".
     */
    private fun parseJsonUI(jsonUi: JSONObject?): MutableList<UiConfig?> {
        val campusConfigList = ArrayList<UiConfig?>()
        if (jsonUi == null) return campusConfigList
        try {
            if (jsonUi.has(UI_JSON_CAMPUS_KEY)) {
                val campusJson = jsonUi.getJSONObject(UI_JSON_CAMPUS_KEY)
                val campusNameKeys: Iterator<String?> = campusJson.keys()
                while (campusNameKeys.hasNext()) {
                    val key = campusNameKeys.next() as String
                    // A campus whose parse fails returns null and is skipped, so the list can be
                    // shorter than the number of keys.
                    val config = parseJsonCampus(campusJson.getJSONObject(key))
                    if (config != null) {
                        // The entry key overwrites any "name" that parseJsonCampus read from
                        // inside the entry.
                        config.name = key
                        campusConfigList.add(config)
                    }
                }
            } else if (jsonUi.has(UI_JSON_DIRECTORY_KEY)) {
                // In the single-campus form the whole document is one config, named only if it has
                // a "name" field. A null result is added to the list as it is.
                campusConfigList.add(parseJsonCampus(jsonUi))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parseJsonUI: Couldn't parse JSON UI data", e)
        }
        return campusConfigList
    }

    /**
     * Every section is optional and stays null when its key is absent. A JSONException, for
     * instance a key whose value is not an object, discards the whole campus and returns null.
     */
    private fun parseJsonCampus(jsonCampus: JSONObject?): UiConfig? {
        val uiConfig = UiConfig()
        // The two registered deserializers decide how localized labels and queries are built from
        // their JSON.
        val gson = GsonBuilder()
            .registerTypeAdapter(
                UiConfigLocalizedLabel::class.java,
                UiConfigLocalizedLabelDeserializer()
            )
            .registerTypeAdapter(
                UiConfigQueries::class.java,
                UiConfigQueriesDeserializer()
            )
            //We use the @Expose annotation on what we want to deserialize
            .excludeFieldsWithoutExposeAnnotation()
            .create()
        try {
            if (jsonCampus!!.has(UI_JSON_DIRECTORY_KEY)) {
                val directoryJson = jsonCampus.getJSONObject(UI_JSON_DIRECTORY_KEY)
                uiConfig.directory =
                    gson.fromJson(directoryJson.toString(), UiConfigDirectory::class.java)
            }
            if (jsonCampus.has(UI_JSON_PROFILE_KEY)) {
                val profileJson = jsonCampus.getJSONObject(UI_JSON_PROFILE_KEY)
                uiConfig.profile =
                    gson.fromJson(profileJson.toString(), UiConfigProfile::class.java)
            }
            if (jsonCampus.has("queries")) {
                val json = jsonCampus.getJSONObject("queries")
                uiConfig.queries = gson.fromJson(json.toString(), UiConfigQueries::class.java)
            }
            if (jsonCampus.has(UI_JSON_TARGETS_KEY)) {
                val json = jsonCampus.getJSONObject(UI_JSON_TARGETS_KEY)
                uiConfig.targets = gson.fromJson(json.toString(), UiConfigTargets::class.java)
            }
            if (jsonCampus.has(UI_JSON_GENERAL_KEY)) {
                val json = jsonCampus.getJSONObject(UI_JSON_GENERAL_KEY)
                uiConfig.general = gson.fromJson(json.toString(), UiConfigGeneral::class.java)
            }
            if (jsonCampus.has(UI_JSON_MENU_KEY)) {
                val json = jsonCampus.getJSONObject(UI_JSON_MENU_KEY)
                uiConfig.menu = gson.fromJson(json.toString(), UiConfigMenu::class.java)
            }
            if (jsonCampus.has("name")) {
                uiConfig.name = jsonCampus.getString("name")
            }
            if (jsonCampus.has(UI_JSON_NAVIGATION_KEY)) {
                val json = jsonCampus.getJSONObject(UI_JSON_NAVIGATION_KEY)
                uiConfig.navigation =
                    gson.fromJson(json.toString(), UiConfigNavigation::class.java)
            }
            if (jsonCampus.has(UI_JSON_STAFF_PROFILE_KEY)) {
                val json = jsonCampus.getJSONObject(UI_JSON_STAFF_PROFILE_KEY)
                uiConfig.staffProfile =
                    gson.fromJson(json.toString(), UiConfigProfile::class.java)
            }
            if (jsonCampus.has("walkthrough")) {
                val json = jsonCampus.getJSONObject("walkthrough")
                uiConfig.walkthrough =
                    gson.fromJson(json.toString(), UiConfigWalkthrough::class.java)
            }
            // Landmarks are built by hand because the landmark field has no @Expose. They are set
            // only when "perFloor" exists, and "arrowImages" is then required, since json.get
            // throws JSONException without it.
            if (jsonCampus.has("landmarks")) {
                val nestedHashMap =
                    object : TypeToken<LinkedHashMap<String, LinkedHashMap<String, UiLandmark>>>() {}.type
                val json = jsonCampus.getJSONObject("landmarks")
                if (json.has("perFloor")) {
                    val perFloor = json.get("perFloor")
                    val landmarksPerFloor: LinkedHashMap<String, LinkedHashMap<String, UiLandmark>> =
                        gson.fromJson(perFloor.toString(), nestedHashMap)
                    val arrowImageJson =
                        json.get("arrowImages").toString()
                    val uiArrowImage =
                        JsonUtils.jsonToObject(object : TypeToken<UiArrowImage>() {}, arrowImageJson)
                    uiConfig.landmark = UiConfigLandmark(
                        uiArrowImage as UiArrowImage,
                        landmarksPerFloor
                    )
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parseJsonCampus: Error reading UI Json data", e)
            return null
        }
        return uiConfig
    }

    /**
     * When no configs were parsed, nothing is loaded and the current sections stay as they are.
     */
    fun initLocalUi() {
        val campusUiList = campusUIParsedJson
        if (campusUiList != null && campusUiList.isNotEmpty()) {
            var localUiConfig = getSelectedCampusConfig(campusUiList)
            if (localUiConfig == null) {
                Log.w(
                    TAG,
                    "Config with same name as selected map not found. Defaulting to first config."
                )
                // If this first entry is null, loadConfig only logs an error.
                localUiConfig = campusUiList[0]
            }
            loadConfig(localUiConfig)
        }
    }

    /**
     * Requires campusUIParsedJson to have been read first, since uiJsonSaved must be non-null
     * here. Afterwards the next access reads the file again.
     */
    fun resetLocalUi() {
        uiJsonSaved!!.clear()
        uiJsonSaved = null
    }

    /**
     * Returns the same cached list on each call. A failed read caches an empty list, so there is
     * no retry until resetLocalUi.
     */
    val campusUIParsedJson: List<UiConfig?>?
        get() {
            if (uiJsonSaved == null) {
                val uiJsonFileResult = uiJsonFromCacheOrAssets
                uiJsonSaved = parseJsonUI(uiJsonFileResult)
            }
            return uiJsonSaved
        }

    /**
     * Copies the section references but not name or listeners, so this instance shares the section
     * objects with the cached config.
     */
    private fun loadConfig(config: UiConfig?) {
        if (config != null) {
            directory = config.directory
            profile = config.profile
            menu = config.menu
            general = config.general
            targets = config.targets
            navigation = config.navigation
            queries = config.queries
            staffProfile = config.staffProfile
            walkthrough = config.walkthrough
            landmark = config.landmark
        } else {
            Log.e(TAG, "Provided config to load was null.")
        }
    }

    /**
     * Entries with a null or empty name never match, and the first matching entry wins.
     */
    private fun getSelectedCampusConfig(configList: List<UiConfig?>?): UiConfig? {
        var selectedConfig: UiConfig? = null
        if (configList != null) {
            val currCampusFirebaseId = App.helper().currentCampusFirebaseId
            for (config in configList) {
                if (!TextUtils.isEmpty(config?.name)) {
                    if (config?.name == currCampusFirebaseId) {
                        selectedConfig = config
                        break
                    }
                }
            }
        }
        return selectedConfig
    }

    /**
     * Sources are tried in order: UI_FILE in the key-specific directory, then UI_FILE in assets,
     * then UI_ASSETS_FILE in assets. Returns null when no content is found or parsing fails.
     */
    private val uiJsonFromCacheOrAssets: JSONObject?
        get() {
            // Get the UI JSON
            val baseCacheDir = FileHelper.getFilesDirectory(App.get())
            // The API key is part of the path, so each SDK key reads from its own directory.
            val cacheDirectory = baseCacheDir.path + File.separator + EvmetiaSdk.getInstance().sdkApiKey
            var fileContent =
                FileHelper.readTextFile(File(cacheDirectory), UI_FILE)
            // If there is no file in cache we read it from assets
            if (TextUtils.isEmpty(fileContent)) {
                fileContent =
                    FileHelper.readTextFileFromAssets(App.get(), UI_FILE)
                if (TextUtils.isEmpty(fileContent)) {
                    fileContent = FileHelper
                        .readTextFileFromAssets(App.get(), UI_ASSETS_FILE)
                }
                // UI loaded from assets is stamped with a fixed old timestamp
                val oldEpoch = 1629834938296L
                // This write happens on every assets load, even when both asset reads came back
                // empty.
                SharedPreferencesUtils.saveToPreferences(
                    App.get(),
                    UI_UPDATE_TIMESTAMP,
                    oldEpoch
                )
                Log.i(TAG, "UI loaded from assets")
            } else {
                Log.i(TAG, "UI loaded from cache")
            }
            var jsonObject: JSONObject? = null
            // Null content skips parsing, so the getter returns null and parseJsonUI yields an
            // empty list.
            if (fileContent != null) {
                try {
                    Log.i(TAG, "UI config size: " + fileContent.length)
                    Log.i(TAG, "UI parsing started")
                    jsonObject =
                        JSONObject(fileContent)
                    Log.i(TAG, "UI parsing finished")
                } catch (e: JSONException) {
                    Log.e(
                        TAG,
                        "parseJsonCampus: Error reading UI Json data from directory: $cacheDirectory",
                        e
                    )
                }
            }
            return jsonObject
        }

    interface UiChangedListener {
        fun onUiChanged(reference: String?)
    }

    companion object {
        private val TAG = UiConfig::class.java.simpleName
        /**
         * Preferences key that the assets-loading path writes its fixed timestamp to.
         */
        const val UI_UPDATE_TIMESTAMP = "ui_update_timestamp"

        // Json keys
        const val UI_JSON_CAMPUS_KEY = "campus"
        const val UI_JSON_DIRECTORY_KEY = "directory"
        const val UI_JSON_GENERAL_KEY = "general"
        const val UI_JSON_MENU_KEY = "menu"
        const val UI_JSON_NAVIGATION_KEY = "navigation"
        const val UI_JSON_PROFILE_KEY = "profile"
        const val UI_JSON_STAFF_PROFILE_KEY = "staffProfile"
        const val UI_JSON_TARGETS_KEY = "targets"
        private const val UI_FILE = "firebase.json"
        private const val UI_CACHE_FILE = "ui-def-firebase-cache.json"
        private const val UI_ASSETS_FILE = "ui-def-firebase.json"
    }
}
