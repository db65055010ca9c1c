/*
 * Holds a query text with named colon placeholders and a map of string values, and builds the
 * final query by putting each value into the text. The key and model are stored for callers, and
 * only getQueryWithParams reads the query and the params.
 */
package com.evmetia.medinav3.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model holding a query with named parameters
 */
public class DbQuery {

    private String key;
    private String query;
    private String model;
    private Map<String, String> params = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private String getQuery() {
        return query;
    }

    /**
     * A placeholder is a colon plus the literal key with no word character after it, so ":id" is
     * not replaced inside ":idx". For example, "id = :id AND n = :n" with id=42 and n=a"b gives id
     * = 42 AND n = "a""b". A null value throws NullPointerException.
     */
    public String getQueryWithParams() {
        String finalQuery = getQuery();

        for (String key : getParams().keySet()) {
            // numeric values are inserted as is, everything else is quoted
            String value = Objects.requireNonNull(getParams().get(key));
            String literal = value.matches("-?\\d+(\\.\\d+)?") ? value : "\"" + value.replace("\"", "\"\"") + "\"";
            // quoteReplacement keeps any $ or \ in a value literal in the output.
            finalQuery = finalQuery.replaceAll(":" + Pattern.quote(key) + "(?!\\w)", Matcher.quoteReplacement(literal));
        }

        return finalQuery;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    private Map<String, String> getParams() {
        return params;
    }

    /**
     * A null map is ignored, so params is never null. Any other map is stored by reference, not
     * copied.
     */
    public void setParams(Map<String, String> params) {
        if (params != null)
            this.params = params;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void addOrUpdateParam(String key, String value) {

        if (getParams() == null) {
            setParams(new HashMap<String, String>());
        }

        getParams().put(key, value);
    }
}
