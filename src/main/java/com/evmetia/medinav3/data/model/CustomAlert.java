package com.evmetia.medinav3.data.model;

/**
 * A venue alert from the venue config: a zone alert (id, colour, rich text, link) or the
 * emergency screen (validity window in epoch seconds, content URL, offline file).
 */
public class CustomAlert {

    private String id;
    private String backgroundColor;
    private String richText;
    private String url;
    private long validFrom;
    private long validTo;
    private String contentUrl;
    private String offlineFilename;

    /**
     * True when the time, in epoch seconds, lies within valid_from and valid_to, both included.
     */
    public boolean isValid(long currentDateTime) {
        return validFrom <= currentDateTime && currentDateTime <= validTo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getRichText() {
        return richText;
    }

    public void setRichText(String richText) {
        this.richText = richText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(long validTo) {
        this.validTo = validTo;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getOfflineFilename() {
        return offlineFilename;
    }

    public void setOfflineFilename(String offlineFilename) {
        this.offlineFilename = offlineFilename;
    }
}
