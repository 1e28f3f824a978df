package com.ralnevan.global.android.ui.webview;

import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;

import java.util.HashMap;

/**
 * The experiences of the last sitemap, by id. A new RalnevanWebViewConfig copies them (defaults),
 * so a config carries its experiences into another process; find looks in the current ones.
 */
final class ExperienceRegistry {
    /**
     * Null until the first sitemap is registered.
     */
    private static HashMap<String, Experience> experiences = null;

    /** Replaces the registered experiences. */
    static synchronized void register(HashMap<String, Experience> newExperiences) {
        // The map is kept as given, not copied, so it must not be changed afterwards.
        experiences = newExperiences;
    }

    /** A copy of the registered experiences, or null before any sitemap. */
    static synchronized HashMap<String, Experience> defaults() {
        // A new map over the same Experience objects, so adding or removing entries does not touch
        // the registry.
        return experiences != null ? new HashMap<String, Experience>(experiences) : null;
    }

    static synchronized Experience find(String experienceId) {
        // Null both before any sitemap and for an unknown id.
        return experiences != null ? experiences.get(experienceId) : null;
    }
}
