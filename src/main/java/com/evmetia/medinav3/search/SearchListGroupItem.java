/*
 * Holds one group row of a search list: a place type, icon URL, group title and inside flag, or a
 * section header with its own title when isSectionHeader is set.
 */
package com.evmetia.medinav3.search;

import com.evmetia.sdk.data.enums.PlaceLocationType;

public class SearchListGroupItem {
    private PlaceLocationType placeType;
    private String iconUrl;
    private String groupTitle;
    private String sectionTitle;
    private boolean isSectionHeader = false;
    private boolean inside;



    PlaceLocationType getPlaceType() {
        return placeType;
    }

    void setPlaceType(PlaceLocationType placeType) {
        this.placeType = placeType;
    }

    String getIconUrl() {
        return iconUrl;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    String getGroupTitle() {
        return groupTitle;
    }

    void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    boolean isSectionHeader() {
        return isSectionHeader;
    }

    void setSectionHeader(boolean sectionHeader) {
        isSectionHeader = sectionHeader;
    }

    String getSectionTitle() {
        return sectionTitle;
    }

    void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /**
     * Headers print their section title in square brackets, such as [Indoor]; other rows print the
     * group title, which may be null.
     */
    @Override
    public String toString() {
        if (isSectionHeader) {
            return "[" + getSectionTitle() + "]";
        }
        else {
            return getGroupTitle();
        }
    }

    public boolean isInside() {
        return inside;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }
}
