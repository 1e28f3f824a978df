package com.ralnevan.ww.android.resources;

import android.content.Context;

import com.ralnevan.global.android.RalnevanResource;

/**
 * Name lookups on a given context, for code that runs without the SDK being initialized (push
 * notifications); see {@link RalnevanResource}.
 */
public final class ResourceLookup {
    public static int getDrawableId(Context context, String name) {
        // The lookup goes by name, so renaming a resource breaks it without any compile error.
        return RalnevanResource.getIdentifier(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return RalnevanResource.getIdentifier(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return RalnevanResource.getIdentifier(context, name, "id");
    }
}
