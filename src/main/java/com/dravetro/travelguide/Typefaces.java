/*
 * Caches Typeface objects so each font is built only once. Fonts come either from files under the
 * assets "fonts/" folder or from a family name and style. There are two cache levels: a per-thread
 * HashMap inside the asset loader, and a shared ConcurrentHashMap keyed by file name or by
 * "family_style". The public methods all go through retrieveCached, which checks the shared map
 * before loading.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Typefaces
{
    private static final String DEFAULT_FONT_BOLD   = "PFBeauSansPro-SemiBold.otf";
    private static final String DEFAULT_FONT_REGULAR   = "PFFuturaNeu-Light.otf";
    private static final String MULTICOLORE_FONT   = "Multicolore.otf";

    /**
     * Each thread gets its own HashMap on first use; it also stores null results, so a failing
     * asset is not retried on that thread.
     */
    private static final ThreadLocal<Map<String, Typeface>> threadStorage = new ThreadLocal<Map<String, Typeface>> () {
        @Override
        protected Map<String, Typeface> initialValue () {
            return new HashMap<>();
        }
    };
    /**
     * Shared across threads; it holds only non-null values because ConcurrentHashMap rejects null.
     */
    private static final Map<String, Typeface> typefaceByKey = new ConcurrentHashMap<>();

    /**
     * Locks the class; a load failure is swallowed and leaves null.
     */
    private static synchronized Typeface create(Context context, String font){
        if(threadStorage.get().containsKey(font))
            return threadStorage.get().get(font);

        Typeface typeface = null;
        try{
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        }catch(Exception e){}
        threadStorage.get().put(font, typeface);
        return typeface;
    }

    /**
     * Example key: family "serif" with style 1 gives "serif_1". This method locks the map object,
     * not the class, so it can run at the same time as the class-locked methods.
     */
    private static Typeface create(String family, int style){
        synchronized (typefaceByKey){
            String s = family + "_" + style;
            if( typefaceByKey.containsKey(s) )
                return typefaceByKey.get(s);

            Typeface typeface = null;
            try{
                typeface = Typeface.create(family, style);
                typefaceByKey.put(s, typeface);
            }catch(Exception e){ e.printStackTrace(); }
            return typeface;
        }
    }

    /**
     * A failed load is kept out of the shared map, so it is only remembered per thread.
     */
    private static synchronized Typeface retrieveCached(Context context, String family){
        if( typefaceByKey.containsKey(family) ) return typefaceByKey.get(family);
        Typeface typeface = create(context, family);
        // ConcurrentHashMap rejects null values
        if(typeface != null) typefaceByKey.put(family, typeface);
        return typeface;
    }

    public static Typeface createMulticolore(Context context){
        return Typefaces.retrieveCached(context, DEFAULT_FONT_REGULAR);
    }


    public static Typeface createDefaultRegular(Context context){
        return Typefaces.retrieveCached(context, DEFAULT_FONT_REGULAR);
    }

    public static Typeface createDefaultBold(Context context){
        return Typefaces.retrieveCached(context, DEFAULT_FONT_BOLD);
    }
}
