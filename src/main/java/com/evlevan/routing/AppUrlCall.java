/*
 * Parses an incoming deep link into its matched prefix, method, path parts and query parameters.
 * It accepts three prefixes built from string resources: the custom app scheme, and the app-link
 * host plus path prefix over https or http. A URL that matches none of them makes the constructor
 * throw. Every field is final and set once in the constructor.
 */
package com.evlevan.routing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dravetro.travelguide.R;

public final class AppUrlCall {

    private final String originalUrl;

    private final String urlPrefix;

    private final String method;

    private final String[] parts;

    private final AppUrlQueryParameters queryParameters;

    private static String getAppLinkHostAndPrefix(@NonNull final Context context){
        return context.getApplicationContext().getString(R.string.app_link_host) + context.getApplicationContext().getString(R.string.app_link_prefix);
    }

    /**
     * The prefixes are tried in order and the first match wins; the method returns null when none
     * match or the url is null.
     */
    private static String getValidURLPrefix(final @NonNull Context context, @NonNull final String url) {

        if (url != null) {

            final String[] prefixes = new String[]{
                    context.getApplicationContext().getString(R.string.deep_linking_app_scheme) + "://",
                    "https://" + getAppLinkHostAndPrefix(context),
                    "http://" + getAppLinkHostAndPrefix(context)
            };

            for (final String prefix : prefixes) {
                if (url.startsWith(prefix)) {
                    return prefix;
                }
            }
        }

        return null;
    }

    /**
     * Throws IllegalStateException for a null url or an unrecognised prefix.
     */
    public AppUrlCall(@NonNull final Context context, @NonNull final String url) {
        if (url == null) {
            throw new IllegalStateException("url should not be null");
        } else {
            this.originalUrl = url;
            this.urlPrefix = getValidURLPrefix(context, originalUrl);
            if (urlPrefix == null){
                throw new IllegalStateException("urlPrefix '" + urlPrefix + "' is invalid");
            }
            else {
                final String urlPart = url.substring(urlPrefix.length());
                final int index = urlPart.indexOf("?");
                // Without a "?", the whole remainder is the path.
                final String partsString = urlPart.substring(0,index < 0 ? urlPart.length() : index);
                // App links always show an entry; custom-scheme links name the method first
                if (urlPrefix.startsWith("http")){
                    this.parts = partsString.split("/");
                    this.method = "show";
                    // The parameters are parsed from the full original URL, not from the
                    // remainder.
                    this.queryParameters = new AppUrlQueryParameters(originalUrl);
                }
                else {
                    this.parts = partsString.split("/");
                    // An empty remainder gives parts [""], so the method becomes the empty string.
                    this.method = parts[0];
                    this.queryParameters = new AppUrlQueryParameters(originalUrl);
                }
            }
        }
    }

    public String getOriginalUrl(){
        return originalUrl;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getMethod() {
        return method;
    }

    public String[] getParts() {
        return parts;
    }

    public AppUrlQueryParameters getQueryParameters() {
        return queryParameters;
    }
}
