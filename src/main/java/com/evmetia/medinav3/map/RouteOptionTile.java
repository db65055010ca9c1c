/*
 * Models one tile in a route options menu, made of an option kind, a label resource, an enabled or
 * disabled status, and the drawable shown for that status. Single-icon tiles use one drawable for
 * both states. Two-icon tiles swap the current icon whenever the status is toggled, so getIcon
 * matches the status unless setIcon has overridden it. A static factory builds the fixed list of
 * seven tiles, and the audio and accessible-route tiles start in the state given by the caller's
 * flags.
 */
package com.evmetia.medinav3.map;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.evmetia.medinav3.R;
import com.evmetia.sdk.core.utils.SysHelper;

import java.util.ArrayList;
import java.util.List;

public class RouteOptionTile {

    /**
     * Icon currently shown; it starts from the status and is replaced by toggleStatus or setIcon.
     */
    @DrawableRes
    private int icon;
    /**
     * The one-icon constructor stores the same id here and in iconDisabled, so toggling such a
     * tile keeps its image unchanged.
     */
    @DrawableRes
    private int iconEnabled;
    @DrawableRes
    private int iconDisabled;
    @StringRes
    private final int label;
    private TileStatus status;
    private RouteOption routeOption;
    enum RouteOption {
        CANCEL, EDIT_ROUTE, PREVIEW, DIRECTION_LIST, FAQ, ROUTE_SPEECH, ACCESSIBLE_ROUTE
    }

    enum TileStatus {
        ENABLED, DISABLED
    }

    RouteOptionTile(RouteOption routeOption,@DrawableRes int icon, @StringRes int label, TileStatus status) {
        this.routeOption = routeOption;
        this.icon = icon;
        this.iconEnabled = icon;
        this.iconDisabled = icon;
        this.label = label;
        this.status = status;
    }

    /**
     * Two-icon constructor; the starting icon follows status, e.g. a DISABLED audio tile starts
     * with the audio-disabled drawable.
     */
    RouteOptionTile(RouteOption routeOption, @DrawableRes int iconEnabled,  @DrawableRes int iconDisabled, @StringRes int label, TileStatus status) {
        this.routeOption = routeOption;
        this.iconEnabled = iconEnabled;
        this.iconDisabled = iconDisabled;
        this.label = label;
        this.status = status;
        this.icon = (status == TileStatus.ENABLED)? this.iconEnabled: this. iconDisabled;
    }

    public @DrawableRes int getIcon() {
        return icon;
    }

    /**
     * Overrides the shown icon without changing status; the next toggleStatus replaces it with the
     * enabled or disabled drawable again.
     */
    public void setIcon(@DrawableRes int icon) {
        this.icon = icon;
    }

    public @StringRes int getLabel() {
        return label;
    }

    public TileStatus getStatus() {
        return status;
    }

    public RouteOption getRouteOption() {
        return routeOption;
    }

    /**
     * Flips the status and the icon together, so a tile toggled twice ends with its original
     * status and drawable.
     */
    void toggleStatus() {
        if (this.status == TileStatus.ENABLED) {
            this.status = TileStatus.DISABLED;
            this.icon = this.iconDisabled;
        } else {
            this.status = TileStatus.ENABLED;
            icon = this.iconEnabled;
        }
    }

    /**
     * Builds a fresh list on each call, in display order: CANCEL, EDIT_ROUTE, PREVIEW,
     * DIRECTION_LIST and FAQ are always enabled with one icon, followed by ROUTE_SPEECH and
     * ACCESSIBLE_ROUTE, whose start state comes from the two flags.
     */
    public static List<RouteOptionTile> getRouteOptionsTiles(boolean audioGuidanceEnabled, boolean accessibilityEnabled) {
        SysHelper.logMethod();
        List<RouteOptionTile> tiles = new ArrayList<>();

        tiles.add(new RouteOptionTile(RouteOption.CANCEL, R.drawable.icon_route_options_cancel, R.string.cancel, TileStatus.ENABLED));
        tiles.add(new RouteOptionTile(RouteOption.EDIT_ROUTE, R.drawable.icon_route_options_edit, R.string.edit_route, TileStatus.ENABLED));
        tiles.add(new RouteOptionTile(RouteOption.PREVIEW, R.drawable.icon_route_options_preview, R.string.preview_route, TileStatus.ENABLED));
        tiles.add(new RouteOptionTile(RouteOption.DIRECTION_LIST, R.drawable.icon_route_options_direction_list, R.string.direction_list, TileStatus.ENABLED));
        tiles.add(new RouteOptionTile(RouteOption.FAQ, R.drawable.icon_route_options_help, R.string.faq, TileStatus.ENABLED));
        RouteOptionTile tile = new RouteOptionTile(RouteOption.ROUTE_SPEECH, R.drawable.icon_route_options_audio_enabled, R.drawable.icon_route_options_audio_disabled, R.string.audio,
                (audioGuidanceEnabled) ? TileStatus.ENABLED : TileStatus.DISABLED);
        tiles.add(tile);
        RouteOptionTile tile2 = new RouteOptionTile(RouteOption.ACCESSIBLE_ROUTE, R.drawable.icon_route_options_handicap_enabled, R.drawable.icon_route_options_handicap_disabled, R.string.accesible_route,
                (accessibilityEnabled) ? TileStatus.ENABLED : TileStatus.DISABLED);
        tiles.add(tile2);

        return tiles;
    }

    /**
     * Tap callback; position is the tile's index, which matches this factory's order when that
     * list backs the view.
     */
    interface OnClickListener {
        void onClick(RouteOptionTile eventTile, int position);
    }
}
