/*
 * Resolves font types to asset paths and loads each as a Typeface on first request, caching it in
 * a static map so later calls reuse it. setTypefaceRecursive then applies a typeface to every
 * TextView in a view tree.
 */
package com.lorvanix.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * This class loads fonts for the application
 *
 */
public class FontUtils {
    private static Map<FontType, String> fontMap;
    private static Map<FontType, Typeface> typefaceCache;

    static {
        fontMap = new HashMap<FontType, String>();

        fontMap.put(FontType.RobotoCondensed_Regular, "fonts/RobotoCondensed-Regular.ttf");
        fontMap.put(FontType.Gotham_Bold, "fonts/Gotham-Bold.ttf");
        fontMap.put(FontType.Gotham_Book, "fonts/Gotham-Book.ttf");
        fontMap.put(FontType.Montserrat_Regular, "fonts/Montserrat-Regular.ttf");
        fontMap.put(FontType.OpenSans_Semibold, "fonts/OpenSans-Semibold.ttf");

        typefaceCache = new HashMap<FontType, Typeface>();
    }

    public static Typeface getTypeface(Context context, FontType fontType) {
        String fontPath = fontMap.get(fontType);
        Typeface newTypeface;
        try {
            // Only a successful load is cached; a failure skips the put, so the next call tries
            // again.
            if (!typefaceCache.containsKey(fontType)) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                typefaceCache.put(fontType, typeface);
            }
            newTypeface = typefaceCache.get(fontType);

        } catch (Exception e) {
            // Any exception from loading, such as a missing asset, falls back to the system
            // default typeface.
            newTypeface = Typeface.DEFAULT;
        }
        return newTypeface;
    }

    /**
     * Walks the tree depth-first, setting the typeface on each TextView, including subclasses like
     * Button, and descending into nested ViewGroups; a null root does nothing.
     */
    public static void setTypefaceRecursive(ViewGroup root, Typeface type) {
        if (root != null) {
            final int N = root.getChildCount();
            for (int i = 0; i < N; ++i) {
                final View child = root.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(type);
                } else if (child instanceof ViewGroup) {
                    setTypefaceRecursive((ViewGroup) child, type);
                }
            }
        }
    }

    public enum FontType {

        RobotoCondensed_Regular,
        Gotham_Bold,
        Gotham_Book,
        Montserrat_Regular,
        OpenSans_Semibold
    }
}
