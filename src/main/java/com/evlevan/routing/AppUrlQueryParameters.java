/*
 * Extracts named values from a deep-link URL into a map that getters read, returning null for
 * absent keys. For URLs starting with "http", the only value set is the entry id, taken from the
 * last path segment. Other URLs yield key/value pairs from the query string, with values
 * percent-decoded. A null or empty url leaves the map empty.
 */
package com.evlevan.routing;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AppUrlQueryParameters {
    public static final String APP_URL_PARAMETER_QUERY = "q";

    public static final String APP_URL_PARAMETER_TITLE = "title";

    public static final String APP_URL_PARAMETER_MESSAGE = "message";

    public static final String APP_URL_PARAMETER_ENTRY_ID = "entryId";

    public static final String APP_URL_PARAMETER_CATEGORY_ID = "categoryId";

    public static final String APP_URL_PARAMETER_SUBCATEGORY_ID = "subcategoryId";

    public static final String APP_URL_PARAMETER_SUBCATEGORY_NESTED_ID = "subcategoryNestedId";

    private final Map<String,String> parameters;

    public AppUrlQueryParameters(final @NonNull String url){
        parameters = new HashMap<>();
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")){
                // The last path segment of an app link, without the query string, is the entry id
                final String[] parts = url.split("\\?")[0].split("/");
                parameters.put(APP_URL_PARAMETER_ENTRY_ID,parts[parts.length-1]);
            }
            else {
                final String queryString;
                final int index = url.indexOf("?");
                // When there is no "?", the query string is empty and no parameters are added.
                if (index < 0) {
                    queryString = "";
                } else {
                    queryString = url.substring(index + 1);
                }
                if (!TextUtils.isEmpty(queryString)) {
                    for (final String param : queryString.split("&")) {
                        if (!param.contains("=")) {
                            // Parameters without a value are ignored
                        } else {
                            // The limit of 2 keeps any further "=" inside the value, so "q=a=b"
                            // maps "q" to "a=b" and "q=" maps "q" to "". Keys are not decoded, and
                            // when a key repeats, the later pair wins.
                            final String[] s = param.split("=", 2);
                            parameters.put(s[0], Uri.decode(s[1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each getter returns null when its key was not in the URL.
     */
    public String getQuery(){
        return parameters.get(APP_URL_PARAMETER_QUERY);
    }

    public String getTitle(){
        return parameters.get(APP_URL_PARAMETER_TITLE);
    }

    public String getMessage(){
        return parameters.get(APP_URL_PARAMETER_MESSAGE);
    }

    public String getEntryId(){
        return parameters.get(APP_URL_PARAMETER_ENTRY_ID);
    }

    public String getCategoryId(){
        return parameters.get(APP_URL_PARAMETER_CATEGORY_ID);
    }

    public String getSubategoryId(){
        return parameters.get(APP_URL_PARAMETER_SUBCATEGORY_ID);
    }

    public String getSubategoryNestedId(){
        return parameters.get(APP_URL_PARAMETER_SUBCATEGORY_NESTED_ID);
    }
}
