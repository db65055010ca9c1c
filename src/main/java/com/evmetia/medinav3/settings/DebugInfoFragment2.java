/*
 * Builds a debug screen that shows SDK versions, license key, environment, sync server, data-set
 * version and several data timestamps, plus one list row per map with its campus, map timestamp,
 * API key and PDB timestamp. onCreateView binds the views, then initData collects the per-map rows
 * into a SparseArray keyed by map id, then initcontent fills the text views and attaches the
 * adapter. getCampuses must run first in initData: it creates every Data entry that the two later
 * timestamp passes fetch and fill in. It also removes maps without a venue from mapList, so each
 * map left in the list has an entry. The config.json text is read once into mConfigFileContent and
 * shared by the database, firebase and data-set readers.
 */
package com.evmetia.medinav3.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.core.utils.StringHelper;
import com.evmetia.sdk.data.dao.MapDao;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugInfoFragment2 extends BaseAppFragment {
    private final String TAG = getClass().getSimpleName();

    private static final String CONFIG_FILE_NAME = "config.json";
    private static final String APP_JSON_FILE_NAME = "app.json";

    /**
     * Text of config.json from the sync folder, or from assets when the sync copy is empty; set in
     * initData before any reader uses it.
     */
    private String mConfigFileContent;
    private View viewContainer;
    private TextView pdbKeyTexView;
    private TextView vgSdkVersionTextView;
    private TextView naoSdkVersionTextView;
    private TextView dataSetVersionTextView;
    private TextView licenseIdTextView;
    private TextView environmentTextView;
    private TextView dataSyncServerTextView;
    private TextView dbTimestampTextView;
    private TextView firebaseTimestampTextView;
    private TextView applicationVersion;
    private RecyclerView timestampsRecycler;
    /**
     * Map chosen in the app helper; its Polestar key picks the sync PDB folder and is shown as the
     * PDB key.
     */
    private MapInfo selectedMapInfo;
    private List<MapInfo> mapList;
    /**
     * Per-map row data keyed by map id, filled step by step by the three init passes and read by
     * the adapter.
     */
    private SparseArray<Data> timestamps;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        viewContainer = inflater.inflate(R.layout.fragment_debug_info_2, container, false);

        // Views must be bound and data loaded before initcontent, which writes to the views and
        // reads mConfigFileContent and mapList.
        initViews();
        initData();
        initcontent();

        return viewContainer;
    }

    private void initViews() {

        pdbKeyTexView = viewContainer.findViewById(R.id.pdb_key_text_view);
        vgSdkVersionTextView = viewContainer.findViewById(R.id.vg_sdk_version_text_view);
        naoSdkVersionTextView = viewContainer.findViewById(R.id.nao_sdk_version_text_view);
        dataSetVersionTextView = viewContainer.findViewById(R.id.dataset_version_text_view);
        licenseIdTextView = viewContainer.findViewById(R.id.license_id_text_view);
        environmentTextView = viewContainer.findViewById(R.id.environment_text_view);
        dataSyncServerTextView = viewContainer.findViewById(R.id.data_sync_server_text_view);
        dbTimestampTextView = viewContainer.findViewById(R.id.db_timestamp_text_view);
        firebaseTimestampTextView = viewContainer.findViewById(R.id.firebase_timestamp_text_view);
        applicationVersion = viewContainer.findViewById(R.id.application_version_text_view);

        timestampsRecycler = viewContainer.findViewById(R.id.timestamps_recycler);
        timestampsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false));
        // Row height does not change the list size, so the layout manager can skip remeasuring the
        // RecyclerView itself.
        timestampsRecycler.setHasFixedSize(true);

    }

    private void initData() {
        selectedMapInfo = MapKit.getMapInfoForId(App.helper().getSelectedMapId());
        mapList = MapKit.getMapList();
        timestamps = new SparseArray<>();
        // Read before the getters that parse it are called from initcontent.
        mConfigFileContent = getConfigFileContent();

        // Must come before the two timestamp passes, which expect a Data entry for every map in
        // mapList.
        getCampuses();
        getPDBsTimestamps();
        getMapsTimestamps();
    }

    private void getPDBsTimestamps() {

        File syncPdbLocation =
                new File(FileHelper.getSyncPdbFilesPath(getContext(), selectedMapInfo.getPolestarApiKey()));
        // app.json from the sync folder is preferred; an empty or missing result falls back to the
        // copy bundled in assets.
        String appJsonContent = FileHelper.readTextFile(syncPdbLocation, APP_JSON_FILE_NAME);

        if (TextUtils.isEmpty(appJsonContent)) {
            appJsonContent = FileHelper.readTextFileFromAssets(getContext(), APP_JSON_FILE_NAME);
            Log.d(TAG, "getPDBsTimestamps: Updating PDB timestamps from App.json, on Assets folder");
        } else {
            Log.d(TAG, "getPDBsTimestamps: Updating PDB timestamps from App.json, on Sync folder");
        }

        // Gson fills AppJson by field name, so the JSON keys must be "pdbs" and "sites", each
        // holding id (and, for PDBs, date) entries.
        AppJson appJson = JsonUtils.jsonToObject(new TypeToken<AppJson>() {
        }, appJsonContent);
        SparseArray<String> pdbs = new SparseArray<>();
        Log.d(TAG, "getPDBsTimestamps: App.json PDBs:");

        // Maps PDB id to its formatted date; a repeated id keeps the last date, and an unparsable
        // date stores null.
        for (PDB pdb : appJson.pdbs) {
            pdbs.put(pdb.id, toDateString(pdb.date));
            Log.d(TAG, "getPDBsTimestamps: " + pdb.id);
        }

        Log.d(TAG, "getPDBsTimestamps: Map's PDBs:");
        for (MapInfo mapInfo : mapList) {
            String polestarPdbPath;
            Data data = timestamps.get(mapInfo.getMapId());
            polestarPdbPath = mapInfo.getPolestarPdbPath();
            Log.d(TAG, "getPDBsTimestamps: " + polestarPdbPath);
            // Matching is by substring of the map's PDB path, and keys are visited in ascending
            // order, so the last matching id wins: a path containing "12" matches ids 1 and 12,
            // and 12's date is applied last. With no match, pdbTimestamp stays null and the row
            // shows the not-found text.
            for (int i = 0; i < pdbs.size(); i++) {
                int key = pdbs.keyAt(i);
                if (polestarPdbPath.contains(String.valueOf(key))) {
                    data.pdbTimestamp = pdbs.get(key);
                }
            }
        }

        // A count mismatch between sites and PDBs is only logged; the screen still shows whatever
        // matched.
        if (appJson.sites.size() != appJson.pdbs.size()) {
            if (appJson.sites.size() > appJson.pdbs.size()) {
                Log.e(TAG, "getPDBsTimestamps: There are more sites listed, than PDBs. Check license!");
            } else {
                Log.e(TAG, "getPDBsTimestamps: There are more PDBs than sites listed. Check license!");
            }
        }

    }


    private void getCampuses() {
        MapDao mapDao = new MapDao();
        Venue venue;
        List<Integer> indexListedToRemove = new ArrayList();

        // First pass only records positions of maps with no venue, so the list is not changed
        // while it is being iterated.
        for (int mapPosition = 0; mapPosition < mapList.size(); mapPosition++) {
            MapInfo mapInfo = mapList.get(mapPosition);
            Data data = new Data();
            venue = mapDao.getVenueByMapId(mapInfo.getMapId());
            if (venue != null) {
                data.campus = venue.getName();
                timestamps.put(mapInfo.getMapId(), data);
            } else {
                indexListedToRemove.add(mapPosition);
            }
        }
        if (indexListedToRemove.size() > 0) {
            // Remove from the end so the remaining indices stay valid
            for (int index = indexListedToRemove.size() - 1; index >= 0; index--) {
                // The cast to int selects List.remove(int index) rather than remove(Object), which
                // would look for an Integer element.
                mapList.remove((int) indexListedToRemove.get(index));
            }
        }
    }

    private void getMapsTimestamps() {

        String timestampDate;
        File dataSyncFiles = new File(FileHelper.getSyncPath(getContext()));
        // Only the sync-folder config.json is read here, with no assets fallback, so an empty sync
        // copy switches every map to its own version timestamp.
        String config = FileHelper.readTextFile(dataSyncFiles, CONFIG_FILE_NAME);

        for (MapInfo info : mapList) {
            if (!TextUtils.isEmpty(config)) {
                // Looks up the entry named after the map, e.g. map id 7 reads files → "map-7.zip"
                // → timestamp.
                timestampDate = jsonValueExtractor(config, "files", "map-" + info.getMapId() + ".zip", "timestamp");
                // If the entry is absent, the extracted value is null and the map timestamp is
                // left null.
                timestampDate = configTimestampToDateString(timestampDate);
                Log.d(TAG, "getMapsTimestamps: Updating Map: " + info.getMapId() + " timestamp from Config.json, on Sync folder");
            } else {
                // The map's version timestamp is expected in yyyyMMddHHmmss form, e.g.
                // 20170714023200, which toDateString parses.
                timestampDate = toDateString(String.valueOf(info.getVersionTimestamp()));
                Log.d(TAG, "getMapsTimestamps: Updating Map: " + info.getMapId() + " timestamp from map file");

            }

            // Not null, because getCampuses created an entry for every map that remained in
            // mapList.
            Data data = timestamps.get(info.getMapId());
            data.mapTimeStamp = timestampDate;
            data.apiKey = info.getPolestarApiKey();
        }
    }

    private String getLocalizedDatabaseTimestamp() {

        String dbFileName;
        String timestamp;
        // Two-letter language code of the current configuration's locale picks which localized
        // database timestamp to show.
        String userLanguage = getResources().getConfiguration().locale.getLanguage();

        switch (userLanguage) {
            case "en":
                dbFileName = "en_locations.db";
                break;
            case "es":
                dbFileName = "es_locations.db";
                break;
            case "zh":
                dbFileName = "zh_locations.db";
                break;
            case "ru":
                dbFileName = "ru_locations.db";
                break;
            // Any language other than the four listed shows the English database timestamp.
            default:
                dbFileName = "en_locations.db";
                break;

        }

        // Looks up files → <language>_locations.db → timestamp; null when that entry is absent.
        timestamp = jsonValueExtractor(mConfigFileContent, "files", dbFileName, "timestamp");
        timestamp = configTimestampToDateString(timestamp);

        Log.d(TAG, "getLocalizedDatabaseTimestamp: Updating database timestamp from Config.json");
        return timestamp;
    }

    private String getFirebaseTimeStamp() {
        // Same lookup for the files → firebase.json entry; null when the entry is absent.
        String timestamp = jsonValueExtractor(mConfigFileContent, "files", "firebase.json", "timestamp");
        return configTimestampToDateString(timestamp);
    }

    /**
     * Parses the JSON, takes the object under parentTag, scans its keys for enclosedTag and
     * returns that entry's desiredKey value as a string. Returns null when enclosedTag is not
     * among the keys, or when a JSONException is thrown, such as invalid JSON, a missing
     * parentTag, or a matched entry without desiredKey.
     */
    private String jsonValueExtractor(String jsonString, String parentTag, String enclosedTag, String desiredKey) {
        String value = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONObject desiredObject = (JSONObject) obj.get(parentTag);
            Iterator<String> iterator = desiredObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals(enclosedTag)) {
                    JSONObject firebaseObject = (JSONObject) desiredObject.get(key);
                    value = firebaseObject.get(desiredKey).toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }


    private String getApplicationVersion() {
        String version = null;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Produces text such as "<label> 2.1.0 (45)", with the label from resources, then
            // versionName and versionCode; null if the package lookup fails.
            version = String.format(Locale.getDefault(), "%s %s (%d)", getString(R.string.application_version), pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Config timestamps are Unix seconds and the 1000L makes them long milliseconds, e.g.
     * 1500000000 s becomes 1500000000000 ms. A missing (null) timestamp gives null.
     */
    private static String configTimestampToDateString(String timestamp) {
        return timestamp == null ? null : StringHelper.toDateString(Long.parseLong(timestamp) * 1000L);
    }

    private String toDateString(String versionTimestamp) {
        Date date;

        try {
            // The pattern has no separators, so the input must be exactly the digits year to
            // second; it is parsed in the device's default time zone, and a parse failure returns
            // null.
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            date = outputFormat.parse(versionTimestamp);
            return StringHelper.toDateString(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void initcontent() {

        // The SDK and location values come straight from the SDK singletons; the other fields come
        // from the helpers below.
        pdbKeyTexView.setText(selectedMapInfo.getPolestarApiKey());
        vgSdkVersionTextView.setText(EssentialMapManager.getVersion());
        naoSdkVersionTextView.setText(LocationKit.getLocationProvider().getVersion());
        licenseIdTextView.setText(EvmetiaSdk.getInstance().getSdkApiKey());
        environmentTextView.setText(getEnvironment());
        dataSyncServerTextView.setText(getDataSyncServer());
        dataSetVersionTextView.setText(getDataSetVersion());
        dbTimestampTextView.setText(getLocalizedDatabaseTimestamp());
        firebaseTimestampTextView.setText(getFirebaseTimeStamp());
        applicationVersion.setText(getApplicationVersion());
        // Adapter is set last, after initData has pruned mapList and filled the timestamps it
        // reads.
        timestampsRecycler.setAdapter(new TimestampCampusAdapter());
    }

    private String getEnvironment() {
        String environment;
        // Any environment other than STAGING or PROD is shown as Development.
        switch (EvmetiaSdk.getInstance().getEnvironment()) {
            case STAGING:
                environment = "Staging";
                break;
            case PROD:
                environment = "Production";
                break;
            default:
                environment = "Development";
                break;
        }
        return environment;
    }

    private String getDataSyncServer() {
        String syncServerUrl = EvmetiaSdk.getInstance().getSyncRootUrl();
        // An empty or null URL, or one without the legacy host fragment, is reported as the
        // next-gen server.
        return !TextUtils.isEmpty(syncServerUrl) && syncServerUrl.contains("sync-dev-api.example")
                ? "Legacy sync server"
                : "Next-gen sync server";

    }

    private String getDataSetVersion() {
        String dataSetVersion;
        String buildVersion;
        String buildNumber;

        try {
            JSONObject configJson =
                    new JSONObject(mConfigFileContent);

            // Builds "build_number/build_version", e.g. 42 and "1.3" give "42/1.3"; if either key
            // is missing the result is an empty string.
            buildNumber = configJson.get("build_number").toString();
            buildVersion = configJson.get("build_version").toString();
            dataSetVersion = buildNumber + "/" + buildVersion;
        } catch (JSONException e) {
            dataSetVersion = "";
            e.printStackTrace();
        }

        return dataSetVersion;
    }

    private String getConfigFileContent() {
        File dataSyncFiles = new File(FileHelper.getSyncPath(getContext()));
        String config = FileHelper.readTextFile(dataSyncFiles, CONFIG_FILE_NAME);
        // Empty or missing sync content falls back to the config.json bundled in assets, so the
        // screen still has values before the first sync.
        if (TextUtils.isEmpty(config)) {
            config = FileHelper.readTextFileFromAssets(getContext(), CONFIG_FILE_NAME);
            Log.d(TAG, "getConfigFileContent: Updating firebase timestamp from Config.json, on Assets folder");
        } else {
            Log.d(TAG, "getConfigFileContent: Updating firebase timestamp from Config.json, on Sync folder");
        }
        return config;
    }

    /**
     * One row of the map list; any field can stay null when its source had no value, and the
     * adapter shows null as empty text.
     */
    private static class Data {
        String campus;
        String pdbTimestamp;
        String mapTimeStamp;
        String apiKey;
    }

    /**
     * Only the parts of app.json this screen needs; the site list is used only for the count check
     * against PDBs.
     */
    private static class AppJson {
        List<PDB> pdbs;
        List<Site> sites;
    }

    private static class PDB {
        int id;
        String date;
    }

    private static class Site {
        int id;
    }

    /**
     * Reads mapList and timestamps straight from the fragment, so positions follow the pruned
     * mapList and each id must have an entry in timestamps.
     */
    public class TimestampCampusAdapter extends RecyclerView.Adapter<TimestampCampusAdapter.Viewholder> {

        @Override
        public TimestampCampusAdapter.Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates each row with the fragment root's context and does not attach it to the
            // parent; the RecyclerView attaches it.
            View view = LayoutInflater
                    .from(viewContainer.getContext())
                    .inflate(R.layout.item_debug_info, parent, false);

            return new TimestampCampusAdapter.Viewholder(view);
        }

        @Override
        public void onBindViewHolder(TimestampCampusAdapter.Viewholder viewHolder, int position) {
            int mapId = mapList.get(position).getMapId();
            Data data = timestamps.get(mapId);
            viewHolder.campusTexView.setText(data.campus);
            viewHolder.mapTimestampTextView.setText(data.mapTimeStamp);
            viewHolder.apiKeyTimestampTextView.setText(data.apiKey);
            // Both branches set the text color, since a recycled row would otherwise keep the
            // color of the map it showed before.
            if (data.pdbTimestamp == null) {
                viewHolder.pdbTimestampTextView.setText(getString(R.string.pdb_not_found));
                viewHolder.pdbTimestampTextView.setTextColor(getResources().getColor(R.color.dialog_negative_button_background));
            } else {
                viewHolder.pdbTimestampTextView.setText(data.pdbTimestamp);
                viewHolder.pdbTimestampTextView.setTextColor(getResources().getColor(R.color.app_color_btn_re_center));
            }

        }

        @Override
        public int getItemCount() {
            // Row count is the size of mapList after getCampuses removed maps without a venue.
            return mapList.size();
        }

        /**
         * Holds the four row text views found once per inflated row, so binding does not search
         * the view tree again.
         */
        class Viewholder extends RecyclerView.ViewHolder {

            TextView campusTexView;
            TextView mapTimestampTextView;
            TextView apiKeyTimestampTextView;
            TextView pdbTimestampTextView;

            Viewholder(View itemView) {
                super(itemView);

                campusTexView = itemView.findViewById(R.id.campus_text_view);
                pdbTimestampTextView = itemView.findViewById(R.id.pdb_timestamp_text_view);
                mapTimestampTextView = itemView.findViewById(R.id.map_timestamp_text_view);
                apiKeyTimestampTextView = itemView.findViewById(R.id.api_key_timestamp_text_view);

            }
        }

    }


}
