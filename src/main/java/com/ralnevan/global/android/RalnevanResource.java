package com.ralnevan.global.android;

import android.content.Context;

/**
 * Looks the SDK's resources up by name on the application context, so the SDK needs no R class of
 * the app. A lookup of a name that does not exist gives 0.
 */
public final class RalnevanResource {
    /**
     * Null until setContext runs, so every by-name lookup below needs setContext to have run
     * first.
     */
    private static Context context;

    /**
     * Sets the context the lookups use; the SDK calls it with the app's context when it is
     * initialized.
     */
    public static void setContext(Context context) {
        // Keeps the application context so that a static field never holds an Activity.
        RalnevanResource.context = context.getApplicationContext();
    }

    /**
     * Looks in the given context's own package. A missing name gives 0 rather than an error.
     */
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(String name) {
        return getIdentifier(context, name, "string");
    }
    public static int getLayoutId(String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewId(String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStyleId(String name) {
        return getIdentifier(context, name, "style");
    }
    public static String getString(int id) {
        return context.getString(id);
    }

    /**
     * A missing name gives id 0, and getString(0) throws Resources.NotFoundException.
     */
    public static String getString(String name) {
        return getString(getStringId(name));
    }
}
