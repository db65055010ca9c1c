/*
 * Runs the main screen: a drawer list of options taken from the UI config, each mapped by
 * triggerTargetAction to a screen fragment, a web page or the favorites activity. Screen fragments
 * live in R.id.container, tagged by their factory key. showFragment hides the current one and
 * shows or builds the requested one, so each keeps its state, and currentFragmentKey, saved across
 * recreation, records which one is shown. BaseAppFragment screens get onHide and onShow, with
 * onShow put off until onResumeFragments or the map's readiness when needed. Location fixes and
 * region alerts are passed on the UI thread to the inside map and campus fragments.
 */
package com.evmetia.medinav3.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.ui.BaseAppFragment;
import com.evmetia.medinav3.ui.BaseLocationAwareActivity;
import com.evmetia.medinav3.ui.config.UiConfigMenuOption;
import com.evmetia.medinav3.update.UpdateAlertDialog;
import com.evmetia.medinav3.update.UpdateVersionHelper;
import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.model.Venue;
import com.evmetia.sdk.location.model.RegionAlert;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: a drawer menu built from the UI config's menu options and one fragment at a
 * time in the container, kept by factory key so switching back keeps its state. Extras:
 * initialTarget (a didPress* target, the directory if absent).
 */
public class MainDrawerActivity extends BaseLocationAwareActivity {

    /**
     * Bundle key under which currentFragmentKey survives recreation.
     */
    private static final String STATE_CURRENT_KEY = "currentFragmentKey";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Factory key, and also fragment tag, of the screen now shown, and null until the first
     * showFragment call.
     */
    private String currentFragmentKey;
    /**
     * A fragment shown before its view existed; it gets onShow once the fragments are resumed.
     */
    private BaseAppFragment pendingShowFragment;
    /**
     * The bar's title when the screen was left.
     */
    private CharSequence pausedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);

        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_menu, R.string.close_menu);
        // The toggle listens to the drawer so the bar icon follows it as the drawer opens and
        // closes.
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initDrawerMenu();

        if (savedInstanceState == null) {
            // The inside map's view computes the distances every screen shows: it lives with the
            // main screen, hidden until shown.
            Fragment insideMap = (Fragment) App.factory().build(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
            // commitNow puts the map in the manager before the first target runs, so that target
            // can find and show it. currentFragmentKey stays null here, so the map is not yet the
            // current screen.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, insideMap, BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT)
                    .hide(insideMap).commitNow();
            String initialTarget = getIntent().getStringExtra("initialTarget");
            // No reload on first creation, since nothing has been built yet except the hidden map.
            triggerTargetAction(TextUtils.isEmpty(initialTarget) ? "didPressDirectory" : initialTarget, false);
            // A target that shows no screen here leaves the directory as the main screen.
            if (currentFragmentKey == null) {
                showFragment(BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT, null);
            }
            // Only on fresh creation, so recreation such as a rotation does not check for an
            // update again.
            checkForUpdate();
        } else {
            // Only the key is restored; the fragment manager restores the fragments and their
            // hidden or shown state.
            currentFragmentKey = savedInstanceState.getString(STATE_CURRENT_KEY);
        }
    }

    private void initDrawerMenu() {
        ListView menuList = findViewById(R.id.listDrawerMenu);
        final List<UiConfigMenuOption> options = new ArrayList<>();
        String fontColor = null;
        // With no menu config the option list stays empty, and the drawer shows no rows.
        if (App.ui().getMenu() != null) {
            if (!TextUtils.isEmpty(App.ui().getMenu().getBgColor())) {
                // An empty colour is skipped, so the layout's own background stays.
                menuList.setBackgroundColor(Color.parseColor(App.ui().getMenu().getBgColor()));
            }
            if (App.ui().getMenu().getOptionsMenu() != null && App.ui().getMenu().getOptionsMenu().getRows() != null) {
                options.addAll(App.ui().getMenu().getOptionsMenu().getRows());
                fontColor = App.ui().getMenu().getOptionsMenu().getFontColor();
            }
        }

        final List<String> labels = new ArrayList<>();
        for (UiConfigMenuOption option : options) {
            // Labels are in the same order as options, so a row position indexes both lists.
            labels.add(option.getLocalizedLabel(Locale.getDefault().toLanguageTag()));
        }
        final String menuFontColor = fontColor;
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 has a TextView as its root, which is why the cast holds.
                TextView view = (TextView) super.getView(position, convertView, parent);
                if (!TextUtils.isEmpty(menuFontColor)) {
                    view.setTextColor(Color.parseColor(menuFontColor));
                }
                return view;
            }
        });
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Fragment page = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
                // The page's argument Bundle is captured before the target runs. showWebPage
                // always passes a new Bundle, so a different reference afterwards means this click
                // gave the page a new address. For example, a click on News while a page exists
                // swaps in a new Bundle and the title becomes "News" or its localized label. A
                // target with an empty URL changes nothing, and the title stays.
                Bundle pageArgs = page == null ? null : page.getArguments();
                triggerTargetAction(options.get(position).getTarget(), false);
                // A web page has no title of its own: an option that shows one (giving the page
                // its address anew) titles it with its label.
                page = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
                // When the web view is the current key, showFragment has already committed it, so
                // page is not null here.
                if (BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT.equals(currentFragmentKey) && page.getArguments() != pageArgs) {
                    setActionBarTitle(labels.get(position));
                }
            }
        });
    }

    /**
     * Runs a menu or directory target. With reload, a screen already built is built anew.
     */
    public void triggerTargetAction(String target, boolean reload) {
        // The venue is read once and used only by the web-page targets.
        Venue venue = App.helper().getSelectedVenue();
        if ("didPressDirectory".equals(target)) {
            showFragment(BaseClassFactory.CLASS_MAIN_DIRECTORY_FRAGMENT, null, reload);
        } else if ("didPressMap".equals(target)) {
            showFragment(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT, null, reload);
        } else if ("didPressCampusLocations".equals(target)) {
            showFragment(BaseClassFactory.CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT, null, reload);
        } else if ("didPressSettings".equals(target)) {
            showFragment(BaseClassFactory.CLASS_MAIN_SETTINGS_FRAGMENT, null, reload);
        } else if ("didPressNews".equals(target)) {
            showWebPage(App.helper().getVenueNewsUrl(venue));
        } else if ("didPressSurveys".equals(target)) {
            showWebPage(App.helper().getVenueSurveyUrl(venue));
        } else if ("didPressCompassFaq".equals(target)) {
            showWebPage(App.helper().getCompassFaqUrl(venue));
        } else if ("didPressPrivacyPolicy".equals(target)) {
            showWebPage(App.helper().getPrivacyPolicyUrl(venue));
        } else if ("didPressTermsOfUse".equals(target)) {
            showWebPage(App.helper().getTermsOfUseUrl(venue));
        } else if ("didPressFavorites".equals(target)) {
            // Favorites open in their own activity, so currentFragmentKey and the shown screen
            // stay as they were.
            Intent intent = new Intent(this, App.factory().get(BaseClassFactory.CLASS_SEARCH_FAVORITES_ACTIVITY));
            intent.putExtra(ContainerActivity.getToolbarTitleTag(), getString(R.string.favorites));
            startActivity(intent);
        } else {
            // An unknown target only logs. During onCreate the null currentFragmentKey then brings
            // up the directory.
            Log.w(TAG, "triggerTargetAction: unsupported target " + target);
        }
    }

    private void showWebPage(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "showWebPage: no url for this target");
            return;
        }
        // A new Bundle on every call is what lets the menu click tell, by reference, that the page
        // got new arguments.
        Bundle args = new Bundle();
        args.putString("url", url);
        showFragment(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT, args);
    }

    /**
     * Shows the fragment registered under the factory key, building it on first use. Given
     * arguments replace the fragment's arguments; the fragment shown before is hidden.
     */
    public void showFragment(String key, Bundle args) {
        showFragment(key, args, false);
    }

    private void showFragment(String key, Bundle args, boolean reload) {
        // No current screen until a key has been set, as during the first call from onCreate.
        Fragment current = currentFragmentKey == null ? null : getSupportFragmentManager().findFragmentByTag(currentFragmentKey);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(key);

        // onHide runs only when switching to another fragment, and before the transaction hides
        // it.
        if (current instanceof BaseAppFragment && current != fragment) {
            ((BaseAppFragment) current).onHide();
        }

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Showing the key that is already current does not hide it. It is only shown again, with
        // its arguments replaced if some are given.
        if (current != null && current != fragment) {
            transaction.hide(current);
        }
        // With reload, the old instance is removed and a new one is added under the same tag
        // within a single transaction.
        if (fragment != null && reload) {
            transaction.remove(fragment);
            fragment = null;
        }
        if (fragment == null) {
            fragment = (Fragment) App.factory().build(key);
            // A freshly built fragment may get null arguments, as the directory and map targets
            // pass none.
            fragment.setArguments(args);
            transaction.add(R.id.container, fragment, key);
        } else {
            if (args != null) {
                fragment.setArguments(args);
            }
            transaction.show(fragment);
        }
        // commitNow applies the change at once, so the getView check below sees the fragment's
        // real state.
        transaction.commitNow();
        // Set only after the commit, so the next call's current is the fragment just shown.
        currentFragmentKey = key;

        if (fragment instanceof BaseAppFragment) {
            // A fragment added before the activity reaches its resumed state, as from onCreate,
            // has no view yet. It is queued and presented in onResumeFragments.
            if (fragment.getView() != null) {
                present((BaseAppFragment) fragment);
            } else {
                // Only one fragment waits at a time, and a later call replaces an earlier one that
                // is still pending.
                pendingShowFragment = (BaseAppFragment) fragment;
            }
        }
    }

    /**
     * Titles set on the activity (as the settings screen sets them) reach the bar.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        setActionBarTitle(title == null ? null : title.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The title is remembered only when there is an action bar, so pausedTitle is non-null
        // only in that case.
        pausedTitle = getSupportActionBar() == null ? null : getSupportActionBar().getTitle();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // A screen resumed while hidden (the inside map titles itself on resume) leaves the bar
        // the title of the screen shown.
        if (pausedTitle != null) {
            // Not null here, since pausedTitle is set only while an action bar exists.
            getSupportActionBar().setTitle(pausedTitle);
            pausedTitle = null;
        }
        // Cleared before present, so a showFragment call made during onShow can queue a new
        // fragment without it being lost.
        if (pendingShowFragment != null) {
            BaseAppFragment fragment = pendingShowFragment;
            pendingShowFragment = null;
            present(fragment);
        }
    }

    /**
     * A screen holding a map is shown once its map is ready: until then its own onInsideMapReady
     * does the first showing.
     */
    private void present(BaseAppFragment fragment) {
        // A screen without a map fragment is shown at once. One whose map is not ready gets no
        // onShow here.
        if (fragment.getMapFragment() == null || fragment.getMapFragment().insideIsMapReady()) {
            fragment.onShow();
        }
    }

    /**
     * Offers the update prompt at most once a day, unless the user chose not to be reminded for
     * this version.
     */
    private void checkForUpdate() {
        // Nothing is checked when the helper says the update feature may not be called now.
        if (UpdateVersionHelper.canCallUpdateFeature(this)) {
            UpdateVersionHelper.performUpdateVerification(this, new UpdateVersionHelper.OnUpdateAvailable() {
                @Override
                public void onUpdateAvailable(AppUpdateInfo appUpdateInfo) {
                    // The answer can come after the activity has started finishing, and showing a
                    // dialog then is skipped.
                    if (!isFinishing()) {
                        UpdateAlertDialog.newInstance(appUpdateInfo).show(getSupportFragmentManager(), "UpdateAlertDialog");
                    }
                }

                @Override
                public void onNoUpdate() {
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the restored activity knows which of the restored fragments is the current one.
        outState.putString(STATE_CURRENT_KEY, currentFragmentKey);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the restored state is applied, so the toggle icon matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes home-button taps to open or close the drawer, and every other item goes
        // to the base class.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only otherwise leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUpdateLocation(final LocationCoordinate coordinate) {
        super.onUpdateLocation(coordinate);
        // Both fragments get every fix even while hidden, since they stay in the manager when
        // another screen is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment map = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
                if (map instanceof MainInsideMapFragment) {
                    ((MainInsideMapFragment) map).onUpdateLocation(coordinate);
                }
                Fragment campus = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_CAMPUS_LOCATION_FRAGMENT);
                if (campus instanceof MainCampusLocationFragment) {
                    ((MainCampusLocationFragment) campus).onUpdateLocation(coordinate);
                }
            }
        });
    }

    @Override
    public void onRegionAlert(final RegionAlert regionAlert) {
        super.onRegionAlert(regionAlert);
        // Region alerts go only to the inside map, which is added in onCreate and kept hidden, so
        // it is normally present.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment map = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
                if (map instanceof MainInsideMapFragment) {
                    ((MainInsideMapFragment) map).onRegionAlert(regionAlert);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screenshot permission answer (ScreenshotUtils) belongs to the map screen.
        if (requestCode == 1) {
            Fragment map = getSupportFragmentManager().findFragmentByTag(BaseClassFactory.CLASS_MAIN_INSIDE_MAP_FRAGMENT);
            if (map != null) {
                // Without a map fragment the result is dropped.
                map.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
