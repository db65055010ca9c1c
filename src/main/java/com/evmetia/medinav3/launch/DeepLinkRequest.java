package com.evmetia.medinav3.launch;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A parsed deep link: its type and its query parameters by name. Travels as the
 * "deepLinkRequest" extra.
 */
public class DeepLinkRequest implements Serializable {

    private DeepLinkHandler.RequestType type;
    private final HashMap<String, String> params = new HashMap<>();

    public DeepLinkHandler.RequestType getType() {
        return type;
    }

    public void setType(DeepLinkHandler.RequestType type) {
        this.type = type;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * Null when the link had no such parameter.
     */
    public String getParamValue(String name) {
        return params.get(name);
    }

    @Override
    public String toString() {
        return "DeepLinkRequest{type=" + type + ", params=" + params + "}";
    }
}
