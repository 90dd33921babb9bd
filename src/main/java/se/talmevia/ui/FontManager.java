/*
 * Caches typefaces by path in one static map that both overloads share, so whichever overload
 * first fills a path decides the typeface every later call for that path gets.
 */
package se.talmevia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

public class FontManager {

    private static SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<String, Typeface>();

    public static Typeface getTypeFace(Context c, String path) {
        Typeface tf = cache.get(path);
        if (tf == null) {
            tf = Typeface.createFromAsset(c.getAssets(), path);
            cache.put(path, tf);
        }
        return tf;
    }

    public static Typeface getTypeFace(String path) {
        Typeface tf = cache.get(path);
        if (tf == null) {
            // This overload ignores the path's content and caches the system sans-serif-light face
            // under it.
            tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
            cache.put(path, tf);
        }
        return tf;
    }
}
