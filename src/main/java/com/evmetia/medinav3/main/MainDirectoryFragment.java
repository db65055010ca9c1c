/*
 * Builds a directory screen from the app's UI configuration: a header image and title, a grid of
 * tiles, and a search box. When a tile is tapped, its target runs straight away, or, if the tile
 * has a message, the message dialog is shown first and its dismissal callback runs the target. The
 * target string picks the action: a place search, a feature activity, a web page or PDF, a phone
 * call, or another app. The selectedTile field carries the tapped tile from the dialog to
 * onDismiss. The fragment registers for UI config changes in onCreateView, rebuilds its views on
 * each change, and unregisters in onDestroy.
 */
package com.evmetia.medinav3.main;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.ui.BaseAppActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.DirectoryTileMessageDialog;
import com.evmetia.medinav3.ui.config.UiConfig;
import com.evmetia.medinav3.ui.config.UiConfigDirectoryTile;
import com.evmetia.medinav3.shuttle.schedule.PdfDownloadAlertDialog;
import com.evmetia.medinav3.ui.pdf.PdfViewerActivity;
import com.evmetia.medinav3.utils.DownloadFilesHandler;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.enums.PlaceLocationType;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MainDirectoryFragment extends BaseAppFragment implements UiConfig.UiChangedListener,
                                                                      DirectoryTileMessageDialog.OnDismissListener {

    public static final String TAG = MainDirectoryFragment.class.getSimpleName();

    /**
     * Column count of the tile grid; for example, 7 tiles are laid out in rows of 3, 3 and 1.
     */
    private static final int NUMBER_OF_COLUMNS = 3;
    /**
     * Rows taken from the config and reassigned on each initViews; the click listener uses adapter
     * positions as indexes into this same list.
     */
    private List<UiConfigDirectoryTile> tiles;
    private View rootView;
    /**
     * Set just before the message dialog is shown and read by onDismiss, so the target runs for
     * the tile that opened the dialog.
     */
    private UiConfigDirectoryTile selectedTile;

    public MainDirectoryFragment() {
        // Keeping the instance across configuration changes lets fields such as selectedTile
        // survive, while the view is still rebuilt through onCreateView.
        this.setRetainInstance(true);
    }

    @Override
    public void onShow() {
        super.onShow();
        ((BaseAppActivity)Objects.requireNonNull(getActivity())).setActionBarTitle(getString(R.string.directory));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_directory, container, false);
        // Paired with removeOnUiChangedListener in onDestroy; while registered, onUiChanged
        // rebuilds the views under rootView.
        App.ui().addOnUiChangedListener(this);
        initViews(rootView);

        return rootView;
    }

    /**
     * Runs both at creation and on every UI config change, so each step reads fresh config values
     * and overwrites earlier view state.
     */
    private void initViews(View rootView){

        String topUrl;
        // If reading the directory config throws, the local UI config is loaded and the read is
        // tried again; a second failure propagates out of initViews.
        try {
            topUrl = App.ui().getDirectory().getTopImgUrl();
        }
        catch (Exception ex){
            Log.e(TAG, ex.getMessage());
            App.ui().initLocalUi();
            topUrl = App.ui().getDirectory().getTopImgUrl();
        }
        if (!TextUtils.isEmpty(topUrl)) {

            String defaultImgName = "app_directory_top";
            // Resolves the default header drawable by name in the app package and uses it as
            // Picasso's placeholder while the remote image loads.
            int defaultImgResId = getResources().getIdentifier(defaultImgName, "drawable",
                                                               Objects.requireNonNull(getActivity()).getPackageName());


            ImageView logoImageView = rootView.findViewById(R.id.imgDirectoryHeaderLogo);
            // fit() waits until the view has been measured, then scales the image to the view's
            // bounds; centerInside keeps the aspect ratio.
            Picasso.get().load(App.ui().getDirectory().getTopImgUrl())
                    .placeholder(defaultImgResId)
                    .fit()
                    .centerInside()
                    .into(logoImageView);
        }

        if (App.ui().getDirectory().getTopTitle() != null) {
            TextView headerTextView = rootView.findViewById(R.id.txtDirectoryHospitalName);
            // The label is picked by the default locale's BCP 47 tag, such as "en-US".
            headerTextView.setText(App.ui().getDirectory().getTopTitle().getLocalizedLabel(Locale.getDefault()
                                                                                                  .toLanguageTag()));
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for a string it cannot parse.
            if (!TextUtils.isEmpty(App.ui().getDirectory().getTopTitle().getFontColor()))
                headerTextView.setTextColor(Color.parseColor(App.ui().getDirectory().getTopTitle().getFontColor()));
        }

        RecyclerView recyclerTiles = rootView.findViewById(R.id.recyclerTileList);
        // Tells the RecyclerView that changes to the adapter's content do not change the
        // RecyclerView's own size.
        recyclerTiles.setHasFixedSize(true);
        recyclerTiles.setLayoutManager(new GridLayoutManager(getActivity(), NUMBER_OF_COLUMNS));

        tiles = App.ui().getDirectory().getTiles().getRows();

        if (!TextUtils.isEmpty(App.ui().getDirectory().getBgColor()))
            rootView.findViewById(R.id.layoutDirectory)
                    .setBackgroundColor(Color.parseColor(App.ui().getDirectory().getBgColor()));

        // The tile font color comes from the tiles section of the config and applies to all tiles.
        final TileListAdapter tileAdapter = new TileListAdapter(tiles,
                                                                App.ui().getDirectory().getTiles().getFontColor());
        tileAdapter.setOnTileClickListener(new TileListAdapter.TileViewHolder.OnTileClickListener() {
            @Override
            public void onClick(int position) {
                UiConfigDirectoryTile tile = tiles.get(position);

                // show the message first; the target runs once the dialog is dismissed.
                if(tile.getMessage() != null){
                    showDirectoryTileMessageDialog(tile);
                }
                else{
                    executeTileTarget(tile);
                }
            }
        });

        recyclerTiles.setAdapter(tileAdapter);

        rootView.findViewById(R.id.layoutDirectoryNearestSearchBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The search activity class is resolved through the factory, so the concrete
                // screen depends on the factory's mapping.
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
                intent.putExtra("groupCategories", true);

                // Distance display and ordering are requested only when a last known location is
                // available.
                if (LocationUtils.getLastLocation(getActivity(), true) != null) {
                    intent.putExtra("showDistance", true);
                    intent.putExtra("orderByDistance", true);
                    intent.putExtra("placeTypesWithDistance",
                                    (Serializable)App.helper().getNearestMeCategories());
                }

                // The staff group is included unless the config key is explicitly false; an absent
                // key counts as true.
                if (App.config().getBoolean("CONFIG_ENABLE_STAFF_GLOBAL_SEARCH", true))
                    intent.putExtra("includeStaffGroup", true);

                startActivity(intent);
            }
        });
    }

    /**
     * The parameter is a single tile despite its plural name; its message is sent to the dialog as
     * a JSON string under "directory_tile_message".
     */
    private void showDirectoryTileMessageDialog(UiConfigDirectoryTile tiles){

        // Stored before the dialog is shown so that onDismiss can find the tile.
        this.selectedTile = tiles;

        DirectoryTileMessageDialog dialog = new DirectoryTileMessageDialog();
        dialog.setOnDismissListener(this);
        Gson gson = new Gson();
        Bundle args = new Bundle();
        args.putString("directory_tile_message", gson.toJson(tiles.getMessage()));
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DirectoryTileMessageDialog");

    }

    @Override
    public void onDismiss() {
        // showDirectoryTileMessageDialog is the only place this fragment is set as a dismiss
        // listener, so selectedTile has been assigned by the time this runs.
        executeTileTarget(selectedTile);
    }

    /**
     * Dispatches on the tile's target string. A null or empty target does nothing, and an
     * unrecognised target is only logged.
     */
    private void executeTileTarget(UiConfigDirectoryTile tile){
        Log.d(TAG, "pressed tile:" + tile.getLabel() + ". target:" + tile.getTarget() + ". queryKey:" + tile.getQueryKey());

        if (!TextUtils.isEmpty(tile.getTarget())) {

            // All three filter targets go to showCategorySearch, which reads the target again to
            // decide which extras to add.
            if (tile.getTarget().equals("didPressFilter") || tile.getTarget().equals("didPressTwoLevelFilter")
                || tile.getTarget().equals("didPressFilterGrouped")) {
                showCategorySearch(tile);
            }

            else if (tile.getTarget().equals("didPressDisabled")){
                // Disabled tiles only show a short notice and open nothing.
                Toast.makeText(App.get(), getString(R.string.tile_disabled), Toast.LENGTH_SHORT).show();
            }

            else if (tile.getTarget().equals("didPressMeetMe")) {
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_MEETME_MAIN_ACTIVITY));
                // The destination's toolbar shows the tile's localized label, passed under the
                // ContainerActivity title key.
                intent.putExtra(ContainerActivity.getToolbarTitleTag(), tile.getLocalizedLabel(Locale.getDefault().toLanguageTag()));
                startActivity(intent);
            }

            else if (tile.getTarget().equals("didPressHousekeeping")) {
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_HOUSEKEEPING_ACTIVITY));
                intent.putExtra(ContainerActivity.getToolbarTitleTag(), tile.getLocalizedLabel(Locale.getDefault().toLanguageTag()));
                startActivity(intent);
            }

            else if (tile.getTarget().equals("didPressShuttle")) {
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SHUTTLE_TRACKER_ACTIVITY));
                // The shuttle tracker is opened with mapType "outside".
                intent.putExtra("mapType", "outside");
                startActivity(intent);
            }

            else if (tile.getTarget().equals("didPressParking")) {
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_PARKING_PLANNER_ACTIVITY));
                intent.putExtra("fromDirectory", true);
                startActivity(intent);
            }

            else if (tile.getTarget().equals("didPressFavorites")){
                Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_FAVORITES_ACTIVITY));
                intent.putExtra(ContainerActivity.getToolbarTitleTag(), getString(R.string.favorites));
                startActivity(intent);
            }

            else if (tile.getTarget().equals("didPressOpenUrl")){

                ((BaseAppActivity)Objects.requireNonNull(getActivity())).setActionBarTitle(tile.getLocalizedLabel(Locale.getDefault().toLanguageTag()));

                // The tile's query key is turned into a DbQuery; a null result, or an empty URL
                // from it, leaves the tap with no effect.
                DbQuery query = App.helper().getQueryFromKey(tile.getQueryKey());

                if (query != null){

                    String url = App.helper().getUrlFromQuery(query);
                    if (!TextUtils.isEmpty(url)) {

                        if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {

                            if (url.toLowerCase().endsWith(".pdf"))
                                downloadAndShowPdf(url);
                            else {
                                Bundle args = new Bundle();
                                args.putString("url", url);
                                ((MainDrawerActivity) getActivity()).showFragment(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT, args);
                            }
                        }
                        else
                        {
                            // Any other scheme goes to an external app.
                            openInExternalApp(url);
                        }
                    }
                }
            }

            else if (tile.getTarget().equals("didPressTelephone")){

                DbQuery query =  App.helper().getQueryFromKey(tile.getQueryKey());
                if (query != null) {
                    String telephoneUrl = App.helper().getTelephoneUrlFromQuery(query);
                    if (!TextUtils.isEmpty(telephoneUrl) && telephoneUrl.toLowerCase().startsWith("tel://")) {

                        // If phoneIntent returns false, the user is shown the number that could
                        // not be called.
                        if (!SysHelper.phoneIntent(getActivity(), telephoneUrl))
                            Toast.makeText(App.get(), "Unable to make a call to: " + telephoneUrl, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            else if(tile.getTarget().equals("didPressOpenAppUrl")){

                ((BaseAppActivity)Objects.requireNonNull(getActivity())).setActionBarTitle(tile.getLocalizedLabel(Locale.getDefault().toLanguageTag()));

                DbQuery query =  App.helper().getQueryFromKey(tile.getQueryKey());
                if (query != null) {
                    // The map is read through its "appURL" key, with "googlePlayURL" as the
                    // fallback when no installed app can handle appURL.
                    Map<String,String> urlMap = App.helper().getAppUrlsFromQuery(query);

                    if (urlMap != null && urlMap.containsKey("appURL")){

                        String url = urlMap.get("appURL");

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Checking for a resolving activity before startActivity avoids
                        // ActivityNotFoundException when no installed app handles the URL.
                        boolean isIntentSafe = App.get().getPackageManager()
                                                  .queryIntentActivities(intent, 0).size() > 0;
                        if (isIntentSafe) {
                            startActivity(intent);
                        }
                        else{
                            // openInExternalApp shows a toast if the Play URL is missing or also
                            // cannot be resolved.
                            openInExternalApp(urlMap.get("googlePlayURL"));
                        }
                    }
                }
            }

            else {
                Log.e(TAG, "invalid tile target:" + tile.getTarget());
            }
        }
    }

    /**
     * Opens the address in an external app, but only if some activity resolves it, which avoids
     * ActivityNotFoundException; otherwise, or without an address, the user is told.
     */
    private void openInExternalApp(String url) {
        Intent intent = TextUtils.isEmpty(url) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent != null && App.get().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        } else {
            Toast.makeText(App.get(), "Unable to open link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadAndShowPdf(String pdfPath) {
        // A one-element array lets the anonymous listener assign the dialog, since a captured
        // local must be effectively final.
        final PdfDownloadAlertDialog[] pdfDownloadAlert = {null};

        final DownloadFilesHandler mDownloadPdfHandler = new DownloadFilesHandler();

        mDownloadPdfHandler.downloadFile(getContext(), pdfPath, new DownloadFilesHandler.DownloadFilesListener() {
            @Override
            public void onDownloadStart() {
                // Callbacks may arrive after the fragment has been detached; in that case no
                // dialog is shown, so later callbacks find it null.
                if (!isAdded()) return;
                pdfDownloadAlert[0] = new PdfDownloadAlertDialog();
                pdfDownloadAlert[0].show(getActivity().getSupportFragmentManager(), "PdfDownloadDialog");
            }

            @Override
            public void onDownloadFinished() {

                // The dialog is dismissed before the attachment check so it does not stay open if
                // the fragment has been detached.
                if (pdfDownloadAlert[0] != null && pdfDownloadAlert[0].isAdded()) pdfDownloadAlert[0].dismiss();
                if (!isAdded()) return;

                String fileName = pdfPath.substring(pdfPath.lastIndexOf('/') + 1); // get filename from path
                String filePath = mDownloadPdfHandler.getRootFileDownloadFolder(App.get()) + "/" + fileName;   // full path to pdf file
                Intent intent = new Intent(getActivity(), PdfViewerActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pdfFile", filePath);
                // The viewer receives the path inside a nested bundle stored under
                // ContainerActivity's bundle key.
                intent.putExtra(ContainerActivity.getBundleTag(), bundle);

                startActivity(intent);
            }

            @Override
            public void onDownloadFail() {
                if (pdfDownloadAlert[0] != null && pdfDownloadAlert[0].isAdded()) pdfDownloadAlert[0].dismiss();
                if (!isAdded()) return;

                Toast.makeText(getContext(), "PDF file was not downloaded!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadProgress(long currentProgress) {
                Log.d("PROGRESS", currentProgress+"%");
                // Progress that arrives before onDownloadStart finds no dialog and is only logged.
                if (pdfDownloadAlert[0] != null) pdfDownloadAlert[0].setProgressValue((int)currentProgress);
            }
        });
    }


    /**
     * Always sets queryKey. Grouped filters add groupCategories, and two-level filters add
     * queryKey2. Override categories replace queryKey with a placeTypes list. Unlike the search
     * box, distance extras are set here whether or not a location is known.
     */
    private void showCategorySearch(UiConfigDirectoryTile tile){

        Intent intent = new Intent(getActivity(), App.factory().get(BaseClassFactory.CLASS_SEARCH_ACTIVITY));
        intent.putExtra("queryKey", tile.getQueryKey());

        if (tile.getTarget().equals("didPressFilterGrouped"))
            intent.putExtra("groupCategories", true);

        if (tile.getTarget().equals("didPressTwoLevelFilter")){
            intent.putExtra("queryKey2", tile.getQueryKey2());
        }

        List<PlaceLocationType> overrideCategories = App.helper().getOverrideCategoriesForQuery(tile.getQueryKey());

        if (overrideCategories != null && !overrideCategories.isEmpty()) {
            // When override categories exist, the search is driven by placeTypes instead of the
            // query key.
            intent.removeExtra("queryKey");
            intent.putExtra("placeTypes", (Serializable)overrideCategories);
        }

        if (App.config().getBoolean("CONFIG_ENABLE_STAFF_GLOBAL_SEARCH", true))
            intent.putExtra("includeStaffGroup", true);

        intent.putExtra("actionBarTitle", tile.getLocalizedLabel(Locale.getDefault().toLanguageTag()));
        intent.putExtra("showDistance", true);
        intent.putExtra("orderByDistance", true);
        intent.putExtra("placeTypesWithDistance",
                        (Serializable)App.helper().getNearestMeCategories());
        startActivity(intent);
    }

    @Override
    public void onUiChanged(String changeTag) {

        // initViews needs an attached activity for resources and getActivity(), so changes that
        // arrive while detached are only logged and the views keep their old config.
        if (isAdded()) {
            initViews(rootView);
        } else {
            Log.e(TAG, "Trying to call with no fragment attached");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops config change callbacks, so none reach the fragment after it is destroyed.
        App.ui().removeOnUiChangedListener(this);
    }
}
