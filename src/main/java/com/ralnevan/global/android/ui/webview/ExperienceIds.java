package com.ralnevan.global.android.ui.webview;

/**
 * Ids of the experiences the SDK opens; the sitemap defines them.
 */
public final class ExperienceIds {
    /** The screen shown when the user has too few coins for a purchase (option ITEM_COST). */
    public static final String NEED_MOBACOIN = "NeedMobacoin";
}
