/*
 * Keeps a two-level navigation history for a web view and saves it across a Parcel: a stack of
 * experiences, each holding its own stack of tabs, with JSON options at both levels. Index 0 of
 * both lists is the top. pushExperience either adds a new experience entry or, when the experience
 * equals the top one, pushes a tab into that entry, and pushTab in turn replaces options rather
 * than stacking a copy of the current tab. Pops act on the top entry only, and each entry
 * remembers the tab that was current before its last tab push or pop. The Parcel constructor
 * rebuilds the stack by replaying pushes in the order writeToParcel wrote them.
 */
package com.ralnevan.global.android.ui.webview;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class RalnevanWebViewExperienceStack implements Parcelable {

    /**
     * One level of the experience stack: the experience, its options and its own tab stack with
     * the current tab at index 0. Options are not null after construction, because the constructor
     * replaces null with an empty object and pushExperience only assigns non-null options, and
     * writeToParcel calls toString on them without a check.
     */
    private final class ExperienceEntry {
        private RalnevanWebViewExperience.Experience experience = null;
        private JSONObject experienceOptions = null;
        private ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();

        /**
         * Tab that was current just before the latest pushTab that added a tab or popTab that
         * removed one. It is not changed when pushTab only updates options, and it stays null
         * until the first such change.
         */
        private Tab previousTab = null;

        /**
         * Starts with exactly one tab entry even when tab is null; the Parcel constructor relies
         * on this and then clears the list.
         */
        public ExperienceEntry(Experience experience, JSONObject experienceOptions, Tab tab,
                JSONObject tabOptions) {
            this.experience = experience;
            this.experienceOptions = experienceOptions == null ? new JSONObject() : experienceOptions;
            this.tabs.add(0, new TabEntry(tab, tabOptions));
        }

        public final Experience getExperience() {
            return this.experience;
        }

        public final JSONObject getExperienceOptions() {
            return this.experienceOptions;
        }

        /**
         * Returns null once every tab has been popped, and topTab passes that null on.
         */
        public final Tab getCurrentTab() {
            return this.tabs.size() > 0 ? this.tabs.get(0).getTab() : null;
        }

        public final Tab getPreviousTab() {
            return this.previousTab;
        }

        public final JSONObject getTabOptions() {
            return this.tabs.size() > 0 ? this.tabs.get(0).getTabOptions() : null;
        }

        /**
         * Tabs are compared with Tab.areEqual against the current tab, so pushing the same tab
         * twice does not stack it. In that case non-null tabOptions replace the top entry's
         * options and null options leave them as they were. For example, pushing A and then A
         * again with new options leaves one entry A carrying the new options, with previousTab
         * unchanged.
         */
        public final void pushTab(Tab tab, JSONObject tabOptions) {
            if (!Tab.areEqual(tab, this.getCurrentTab())) {
                this.previousTab = this.getCurrentTab();
                this.tabs.add(0, new TabEntry(tab, tabOptions));
            } else {
                TabEntry topTabEntry = this.tabs.size() > 0 ? this.tabs.get(0) : null;
                if (tabOptions != null && topTabEntry != null) {
                    Logger.info("RalnevanWebViewExperienceStack", "Tab unchanged. Setting tab options.");
                    topTabEntry.tabOptions = tabOptions;
                } else {
                    Logger.info("RalnevanWebViewExperienceStack", "Tab unchanged. Doing nothing.");
                }
            }
        }

        /**
         * Records the removed tab as previousTab before removing it, so after pushing A then B and
         * popping, the current tab is A and previousTab is B. Popping from an empty list only logs
         * a warning.
         */
        public final void popTab() {
            if (this.tabs.size() > 0) {
                this.previousTab = this.getCurrentTab();
                this.tabs.remove(0);
            } else {
                Logger.warn("RalnevanWebViewExperienceStack", "No tab to pop");
            }
        }
    }

    /**
     * A tab with its options; null options become an empty object so they can always be written to
     * a Parcel as a string.
     */
    private final class TabEntry {
        private RalnevanWebViewExperience.Tab tab = null;
        private JSONObject tabOptions = null;

        public TabEntry(Tab tab, JSONObject tabOptions) {
            this.tab = tab;
            this.tabOptions = tabOptions == null ? new JSONObject() : tabOptions;
        }

        public final Tab getTab() {
            return this.tab;
        }

        public final JSONObject getTabOptions() {
            return this.tabOptions;
        }
    }

    // NOTE: if you add or remove Parcelable fields from this class you must
    // update the Parcel constructor and writeToParcel accordingly.

    private ArrayList<ExperienceEntry> entries = new ArrayList<ExperienceEntry>();

    public RalnevanWebViewExperienceStack() {
    }

    /**
     * This query and the ones below read only the entry at index 0, the top of the stack, and give
     * null (or 0 for tabCount) when the stack is empty.
     */
    public final Experience topExperience() {
        return this.entries.size() > 0 ? this.entries.get(0).getExperience() : null;
    }

    /**
     * True only when exactly one experience is stacked; an empty stack gives false.
     */
    public final boolean hasSingleEntry() {
        return this.entries.size() == 1;
    }

    public final Tab topTab() {
        return this.entries.size() > 0 ? this.entries.get(0).getCurrentTab() : null;
    }

    public final Tab previousTab() {
        return this.entries.size() > 0 ? this.entries.get(0).getPreviousTab() : null;
    }

    /**
     * Helper method for accessing top experience entry.
     */
    private ExperienceEntry topEntry() {
        return this.entries.size() > 0 ? this.entries.get(0) : null;
    }

    public final JSONObject experienceOptions() {
        ExperienceEntry entry = this.entries.size() > 0 ? this.entries.get(0) : null;
        return entry != null ? entry.getExperienceOptions() : null;
    }

    public final JSONObject tabOptions() {
        return this.entries.size() > 0 ? this.entries.get(0).getTabOptions() : null;
    }

    /**
     * Counts the tabs still held by the top experience; this can be 0 while the experience itself
     * stays on the stack.
     */
    public final int tabCount() {
        return this.entries.size() > 0 ? this.entries.get(0).tabs.size() : 0;
    }

    /**
     * Pops a tab from the top experience only and returns the tab now current there, or null when
     * that experience has no tabs left. The experience entry stays on the stack even when emptied,
     * and removing it takes a separate popExperience call.
     */
    public final Tab popTab() {
        Logger.info("RalnevanWebViewExperienceStack", "Pop tab.");
        if (this.entries.size() > 0) {
            this.entries.get(0).popTab();
            return this.topTab();
        } else {
            Logger.info("RalnevanWebViewExperienceStack", "Nothing to pop.");
            return null;
        }
    }

    /**
     * Removes the top experience with all its tabs and returns the experience now on top, or null
     * when the stack is now empty or already was.
     */
    public final Experience popExperience() {
        Logger.info("RalnevanWebViewExperienceStack", "Pop experience.");
        if (this.entries.size() > 0) {
            this.entries.remove(0);
        } else {
            Logger.warn("RalnevanWebViewExperienceStack", "No experience to pop.");
        }
        return this.topExperience();
    }

    /**
     * A null experience or tab is logged and ignored. When experience equals the top one by
     * Experience.areEqual, non-null experienceOptions replace the stored ones and the tab goes
     * through pushTab; otherwise a new entry holding just this tab goes on top. So pushing (E, T1)
     * then (E, T2) gives one entry with T2 over T1, while (E, T1) then (F, T1) gives two entries.
     */
    public final void pushExperience(Experience experience, JSONObject experienceOptions, Tab tab,
            JSONObject tabOptions) {
        Logger.info("RalnevanWebViewExperienceStack", "Push experience "
                + (experience != null ? experience.getName() : null)
                + ", tab " + (tab != null ? tab.getName() : null));
        if (experience == null || tab == null) {
            return;
        }
        if (Experience.areEqual(experience, this.topExperience())) {
            ExperienceEntry topExperienceEntry = this.topEntry();
            if (experienceOptions != null && topExperienceEntry != null) {
                Logger.info("RalnevanWebViewExperienceStack",
                        "Experience unchanged. Setting experience options and pushing tab.");
                topExperienceEntry.experienceOptions = experienceOptions;
            } else {
                Logger.info("RalnevanWebViewExperienceStack",
                        "Experience unchanged. Pushing tab.");
            }
            this.entries.get(0).pushTab(tab, tabOptions);
        } else {
            this.entries.add(0, new ExperienceEntry(experience, experienceOptions, tab,
                    tabOptions));
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * 
     * Interface: Parcelable
     * 
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Layout, read back by the Parcel constructor in the same order: the entry count, then for
     * each entry from bottom (last index) to top its experience, previousTab, options as a JSON
     * string and tab count, followed by its tabs from bottom to top, each as the tab and then its
     * options string. Writing the bottom first lets the reader rebuild the stack by pushing each
     * item onto index 0.
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        dest.writeInt(this.entries.size());
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            ExperienceEntry entry = this.entries.get(i);
            dest.writeParcelable(entry.getExperience(), 0);
            dest.writeParcelable(entry.getPreviousTab(), 0);
            dest.writeString(entry.getExperienceOptions().toString());
            dest.writeInt(entry.tabs.size());
            for (int j = entry.tabs.size() - 1; j >= 0; j--) {
                TabEntry tabEntry = entry.tabs.get(j);
                dest.writeParcelable(tabEntry.getTab(), 0);
                dest.writeString(tabEntry.getTabOptions().toString());
            }
        }
    }

    /**
     * Lets Parcelable recreate the stack from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<RalnevanWebViewExperienceStack> CREATOR = new Parcelable.Creator<RalnevanWebViewExperienceStack>() {
        @Override
        public RalnevanWebViewExperienceStack createFromParcel(Parcel in) {
            return new RalnevanWebViewExperienceStack(in);
        }

        @Override
        public RalnevanWebViewExperienceStack[] newArray(int size) {
            return new RalnevanWebViewExperienceStack[size];
        }
    };

    /**
     * Reads the layout written by writeToParcel and replays every tab through pushExperience, so
     * an entry's first tab creates the entry and later tabs go through pushTab. Options strings
     * that fail to parse become empty objects.
     */
    private RalnevanWebViewExperienceStack(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            Experience experience = in.readParcelable(RalnevanWebViewExperience.Experience.class
                    .getClassLoader());
            Tab previousTab = in.readParcelable(Tab.class.getClassLoader());
            JSONObject experienceOptions = null;
            try {
                experienceOptions = new JSONObject(in.readString());
            } catch (JSONException e) {
                experienceOptions = new JSONObject();
            }
            int tabCount = in.readInt();
            // An entry whose tabs were all popped is kept as it was, with no tab.
            if (tabCount == 0) {
                this.entries.add(0, new ExperienceEntry(experience, experienceOptions, null, null));
                // Drops the placeholder tab entry that the ExperienceEntry constructor adds, here
                // for a null tab.
                this.topEntry().tabs.clear();
            }
            for (int j = 0; j < tabCount; j++) {
                Tab tab = in.readParcelable(Tab.class.getClassLoader());
                JSONObject tabOptions = null;
                try {
                    tabOptions = new JSONObject(in.readString());
                } catch (JSONException e) {
                    tabOptions = new JSONObject();
                }
                this.pushExperience(experience, experienceOptions, tab, tabOptions);
            }
            // Set after the replay because each pushTab during it overwrites previousTab with the
            // tab below.
            this.topEntry().previousTab = previousTab;
        }
    }

    /**
     * Prints the stack at debug level, top first, with each experience followed by its tabs from
     * current to oldest.
     */
    public final void logStack() {
        Logger.debug("RalnevanWebViewExperienceStack", " -------------------------------------- top");
        for (ExperienceEntry entry : this.entries) {
            Logger.debug("RalnevanWebViewExperienceStack",
                    " " + entry.getExperience().getName() + ":   "
                            + (entry.getExperienceOptions() != null ? entry.getExperienceOptions().toString() : "{}"));
            for (TabEntry tabEntry : entry.tabs) {
                Logger.debug(
                        "RalnevanWebViewExperienceStack",
                        "     " + tabEntry.getTab().getName() + ":   " + tabEntry.getTab().getUrl() + ":   "
                                + (tabEntry.getTabOptions() != null ? tabEntry.getTabOptions().toString() : "{}"));
            }
        }
    }
}
