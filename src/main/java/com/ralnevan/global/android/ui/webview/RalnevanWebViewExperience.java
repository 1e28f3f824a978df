/*
 * Describes an experience: named tabs, each a URL with load flags, plus presentation settings.
 * Those settings are a mode, three Trilean flags, an optional background color and four position
 * or size values. Tab and Experience are built with chaining setters and round-trip through an
 * Android Parcel, where reader and writer must keep the same field order. PresentationMode maps
 * each screen orientation to a PresentationStyle, with a separate pair for extra-large screens,
 * and each style supplies an animation style name. An Experience keeps its tabs in a map plus a
 * separate ordered name list, and that list decides which tab comes first.
 */
package com.ralnevan.global.android.ui.webview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.config.ServerConfig;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.IntegerValue;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Trilean;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class defines a documents experience. An experience is a set of
 * documents that build a navigation flow which can be presented together in an
 * interactive manner to the user. An experience specifies how the experience
 * should behave (e.g. full screen, small window, drawer) as well as various
 * externally facing information such as the name of the experience.
 * 
 * Experience objects are implemented as both Parcel objects and POJOs.
 */
public final class RalnevanWebViewExperience {

    /**
     * Each style carries the animation style name returned by getAnimations; several styles share
     * the same name.
     */
    public static enum PresentationStyle {
        FullScreen("Ralnevan.switchBackDialogAnimationNoFade"),
        FloatingWindow("Ralnevan.switchBackDialogAnimationNoFade"),
        DrawerDockBottom("Ralnevan.bottomDrawerDialogAnimationNoFade"),
        DrawerDockTop("Ralnevan.topDrawerDialogAnimationNoFade"),
        DrawerDockLeft("Ralnevan.afterShowDialogAnimationNoFade"),
        DrawerDockRight("Ralnevan.switchBackDialogAnimationNoFade");

        private String animations;

        private PresentationStyle(final String animations) {
            this.animations = animations;
        }

        public final String getAnimations() {
            return this.animations;
        }
    }
    
    /**
     * Each mode holds four styles: landscape and portrait for default screens, and a landscape and
     * portrait pair for extra-large screens. None stores null in all four, so both getters return
     * null for it.
     */
    public static enum PresentationMode {
        None(null),
        FullScreen(PresentationStyle.FullScreen),
        Windowed(PresentationStyle.FloatingWindow),
        /**
         * Drawer docks right in landscape and at the bottom in portrait on default screens, and
         * docks right in both orientations on extra-large screens.
         */
        Drawer(PresentationStyle.DrawerDockRight, PresentationStyle.DrawerDockBottom,
                PresentationStyle.DrawerDockRight, PresentationStyle.DrawerDockRight);
        
        private PresentationStyle defaultLandscapePresentationStyle;
        private PresentationStyle defaultPortraitPresentationStyle;
        private PresentationStyle xlargeLandscapePresentationStyle;
        private PresentationStyle xlargePortraitPresentationStyle;
        
        private PresentationMode(final PresentationStyle defaultLandscapePresentationStyle,
                final PresentationStyle defaultPortraitPresentationStyle,
                final PresentationStyle xlargeLandscapePresentationStyle,
                final PresentationStyle xlargePortraitPresentationStyle) {
            this.defaultLandscapePresentationStyle = defaultLandscapePresentationStyle;
            this.defaultPortraitPresentationStyle = defaultPortraitPresentationStyle;
            this.xlargeLandscapePresentationStyle = xlargeLandscapePresentationStyle;
            this.xlargePortraitPresentationStyle = xlargePortraitPresentationStyle;
        }
        
        /**
         * The extra-large pair repeats the default pair.
         */
        private PresentationMode(final PresentationStyle landscapePresentationStyle,
                final PresentationStyle portraitPresentationStyle) {
            this(landscapePresentationStyle, portraitPresentationStyle,
                    landscapePresentationStyle, portraitPresentationStyle);
        }
        
        /**
         * One style is used for both orientations on all screen sizes.
         */
        private PresentationMode(final PresentationStyle portraitAndLandscapePresentationStyle) {
            this(portraitAndLandscapePresentationStyle, portraitAndLandscapePresentationStyle);
        }
        
        public final PresentationStyle landscapePresentationStyle() {
            // The screen size is re-checked on every call with the application context, so the
            // result follows the current device rather than a cached value.
            return DeviceInfo.isXLargeScreen(Ralnevan.__private.getContext()) ? this.xlargeLandscapePresentationStyle
                    : this.defaultLandscapePresentationStyle;
        }
        
        public final PresentationStyle portraitPresentationStyle() {
            return DeviceInfo.isXLargeScreen(Ralnevan.__private.getContext()) ? this.xlargePortraitPresentationStyle
                    : this.defaultPortraitPresentationStyle;
        }
    }
    
    public static final PresentationStyle DEFAULT_PRESENTATION_STYLE = PresentationStyle.FullScreen;
    /**
     * A new or unparcelled Experience starts with mode None, and a parcel holding an unknown mode
     * name also falls back to it.
     */
    public static final PresentationMode DEFAULT_PRESENTATION_MODE = PresentationMode.None;

    public static enum Dimension {
        X,
        Y,
        Width,
        Height;
    }
    
    /**
     * With the public constructor, baseUrlEnabled is true, keepHistory and clearOnLoad are false,
     * and pingbackRequired is true. No setter changes pingbackRequired or baseUrlEnabled, so other
     * values can arrive only through a parcel.
     */
    public static class Tab implements Parcelable {
        private String name;
        private String url;
        private boolean baseUrlEnabled;
        private boolean keepHistory;
        private boolean clearOnLoad;
        /**
         * needsPingback and isPingbackRequired both read this one field. The document loader uses
         * the first to wait for the document-ready pingback and the second to ping the URL before
         * loading.
         */
        private boolean pingbackRequired = true;

        public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
            public Tab createFromParcel(Parcel in) {
                return new Tab(in);
            }

            public Tab[] newArray(int size) {
                return new Tab[size];
            }
        };

        /**
         * Fields are read in exactly the order writeToParcel writes them: name, url, keepHistory,
         * clearOnLoad, pingbackRequired, baseUrlEnabled. Any nonzero int means true. Changing one
         * side alone shifts every later field.
         */
        private Tab(Parcel in) {
            this.name = null;
            this.url = null;
            this.keepHistory = false;
            this.clearOnLoad = false;

            this.name = in.readString();
            this.url = in.readString();
            this.keepHistory = in.readInt() != 0;
            this.clearOnLoad = in.readInt() != 0;
            this.pingbackRequired = in.readInt() != 0;
            this.baseUrlEnabled = in.readInt() != 0;
        }

        public Tab(final String name, final String url) {
            this.name = null;
            this.url = null;

            this.name = name;
            this.url = url;
            this.baseUrlEnabled = true;
        }

        public final String getName() {
            return this.name;
        }

        public final String getUrl() {
            return getAbsoluteUrl(false);
        }

        /**
         * The base URL is prepended only when both useBaseUrl and baseUrlEnabled are true, by
         * plain concatenation with no separator: base "B/" and url "page" give "B/page". A null
         * url gives null either way.
         */
        public final String getAbsoluteUrl(final boolean useBaseUrl) {
            if (this.url != null) {
                return this.baseUrlEnabled && useBaseUrl ? ServerConfig.getBaseUrl()
                        + this.url : this.url;
            }
            return null;
        }

        public final Tab setKeepHistory(boolean keepHistory) {
            this.keepHistory = keepHistory;
            return this;
        }

        public final Tab setClearOnLoad(boolean clearOnLoad) {
            this.clearOnLoad = clearOnLoad;
            return this;
        }

        public final boolean isClearOnLoad() {
            return this.clearOnLoad;
        }

        public final boolean needsPingback() {
            return this.pingbackRequired;
        }

        /**
         * Determines if a tab's URL needs to be pinged before a load is
         * initiated.
         * 
         * @return True if a ping is required before loading the tab,
         *         otherwise false.
         */
        public final boolean isPingbackRequired() {
            return this.pingbackRequired;
        }

        /**
         * Determines if two Tab objects are equal. Handles the case where one
         * or both of the variables are null.
         * 
         * @param tab1
         * @param tab2
         * @return True if they are equal, false otherwise.
         */
        public static boolean areEqual(final Tab tab1, final Tab tab2) {
            // Tab does not override equals, so this is Object's reference identity: the result is
            // true only for the same instance, and two nulls give false.
            return tab1 != null && tab2 != null && tab1.equals(tab2);
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Booleans are written as 1 or 0 ints, in the same order Tab(Parcel) reads them.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.name);
            out.writeString(this.url);
            out.writeInt((this.keepHistory ? 1 : 0));
            out.writeInt((this.clearOnLoad ? 1 : 0));
            out.writeInt((this.pingbackRequired ? 1 : 0));
            out.writeInt((this.baseUrlEnabled ? 1 : 0));
        }
    }

    public static class Experience implements Parcelable {
        private String name;
        /**
         * Tabs are held by key, while tabNames keeps the display order; the map alone has no
         * order.
         */
        private HashMap<String, Tab> tabs;
        private ArrayList<String> tabNames;
        /**
         * The three Trilean settings default to Unset.
         */
        private Trilean transparentBackground;
        private Trilean dismissOnTouchOutside;
        private Trilean disableImplicitDismiss;
        private PresentationMode presentationMode;
        /**
         * Stays null when never set or when the color string could not be parsed.
         */
        private Integer backgroundColor;
        /**
         * Each position or size value is null until setDimension sets it.
         */
        private IntegerValue xValue;
        private IntegerValue yValue;
        private IntegerValue widthValue;
        private IntegerValue heightValue;

        public static final Parcelable.Creator<Experience> CREATOR = new Parcelable.Creator<Experience>() {
            public Experience createFromParcel(Parcel in) {
                return new Experience(in);
            }

            public Experience[] newArray(int size) {
                return new Experience[size];
            }
        };

        /**
         * Defaults are assigned first, so a field keeps its default when its parcel value is
         * unusable. Enum fields are read back by name, and an unknown name makes valueOf throw
         * IllegalArgumentException, which is caught and replaced with the default.
         */
        private Experience(Parcel in) {
            this.name = null;
            this.tabs = new HashMap<String, Tab>();
            this.tabNames = new ArrayList<String>();
            this.transparentBackground = Trilean.Unset;
            this.dismissOnTouchOutside = Trilean.Unset;
            this.disableImplicitDismiss = Trilean.Unset;
            this.presentationMode = DEFAULT_PRESENTATION_MODE;
            this.backgroundColor = null;
            this.xValue = null;
            this.yValue = null;
            this.widthValue = null;
            this.heightValue = null;

            this.name = in.readString();

            try {
                this.presentationMode = PresentationMode.valueOf(in.readString());
            } catch (IllegalArgumentException iae) {
                Logger.error("RalnevanWebViewExperience", "Unable to read presentation mode from parcel.");
                this.presentationMode = DEFAULT_PRESENTATION_MODE;
            }

            try {
                this.transparentBackground = Trilean.valueOf(in.readString());
            } catch (IllegalArgumentException iae) {
                Logger.error("RalnevanWebViewExperience",
                        "Unable to read transparent background setting from parcel.");
                this.transparentBackground = Trilean.Unset;
            }

            try {
                this.dismissOnTouchOutside = Trilean.valueOf(in.readString());
            } catch (IllegalArgumentException iae) {
                Logger.error("RalnevanWebViewExperience",
                        "Unable to read dismiss on touch outside setting from parcel.");
                this.dismissOnTouchOutside = Trilean.Unset;
            }

            try {
                this.disableImplicitDismiss = Trilean.valueOf(in.readString());
            } catch (IllegalArgumentException iae) {
                Logger.error("RalnevanWebViewExperience",
                        "Unable to read disable implicit dismiss setting from parcel.");
                this.disableImplicitDismiss = Trilean.Unset;
            }
            
            // The four values are read as X, Y, Width, Height, matching the write order.
            xValue = IntegerValue.readFromParcel(in);
            yValue = IntegerValue.readFromParcel(in);
            widthValue = IntegerValue.readFromParcel(in);
            heightValue = IntegerValue.readFromParcel(in);

            // A flag int of 1 means a color int follows; any other flag value means no color was
            // written.
            if (in.readInt() == 1) {
                this.backgroundColor = new Integer(in.readInt());
            }

            // A count is followed by that many tabs. Each tab is keyed by its own name rather than
            // the key given to addTab, so keys survive the round trip only where key and name
            // match. Duplicate names keep the last tab.
            int tabsSize = in.readInt();
            this.tabs = new HashMap<String, Tab>(tabsSize);
            for (int i = 0; i < tabsSize; i++) {
                Tab tab = in.readParcelable(Tab.class.getClassLoader());
                this.tabs.put(tab.getName(), tab);
            }

            // The name list has its own count because tabNames is kept apart from the map.
            tabsSize = in.readInt();
            for (int i = 0; i < tabsSize; i++) {
                this.tabNames.add(in.readString());
            }
        }

        public Experience(String name) {
            this.name = null;
            this.tabs = new HashMap<String, Tab>();
            this.tabNames = new ArrayList<String>();
            this.transparentBackground = Trilean.Unset;
            this.presentationMode = DEFAULT_PRESENTATION_MODE;
            this.dismissOnTouchOutside = Trilean.Unset;
            this.disableImplicitDismiss = Trilean.Unset;
            this.backgroundColor = null;
            this.xValue = null;
            this.yValue = null;
            this.widthValue = null;
            this.heightValue = null;

            this.name = name;
        }

        /**
         * The whole order list is replaced. If the first name has no tab in the map, getFirstTab
         * returns null.
         */
        public final Experience setTabNames(ArrayList<String> tabNames) {
            this.tabNames = tabNames;
            return this;
        }

        /**
         * An existing key's tab is replaced, but its name is appended only the first time, which
         * keeps the order of first addition. Adding "a", "b", then "a" again leaves tabNames as
         * [a, b], and the map's "a" holds the newest tab.
         */
        public final Experience addTab(String key, Tab tab) {
            if (this.tabs.containsKey(key)) {
                Logger.debug("RalnevanWebViewExperience",
                        "Replacing existing tab named " + key + " with new one.");
            }
            this.tabs.put(key, tab);
            if (!this.tabNames.contains(key)) {
                this.tabNames.add(key);
            }
            return this;
        }

        /**
         * Returns null when the order list is empty or its first name has no tab.
         */
        public final Tab getFirstTab() {
            if (this.tabNames.size() > 0) {
                return this.tabs.get(this.tabNames.get(0));
            } else {
                return null;
            }
        }

        /**
         * A null name logs a warning, whose text shows "null", and returns null.
         */
        public final Tab getTab(String name) {
            if (name != null) {
                return this.tabs.get(name);
            } else {
                Logger.warn("RalnevanWebViewExperience", "Tab name " + name + " in experience " + this.name + " is invalid!");
                return null;
            }
        }

        public final String getName() {
            return this.name;
        }
        
        /**
         * Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB". For example, "#FF0000"
         * becomes 0xFFFF0000, opaque red. An unparseable string is logged and leaves the previous
         * color unchanged.
         */
        public final void setBackgroundColor(String color) {
            try {
                this.backgroundColor = new Integer(Color.parseColor(color));
            } catch (IllegalArgumentException iae) {
                Logger.warn("RalnevanWebViewExperience", "Unable to set background color to " + color, iae);
            }
        }
        
        public final Integer getBackgroundColor() {
            return this.backgroundColor;
        }
        
        /**
         * Only the selected field gets a new IntegerValue; the other three are untouched.
         */
        public final void setDimension(Dimension dimension, int amount, Unit units) {
            switch (dimension) {
            case X:
                this.xValue = new IntegerValue(amount, units);
                break;
            case Y:
                this.yValue = new IntegerValue(amount, units);
                break;
            case Width:
                this.widthValue = new IntegerValue(amount, units);
                break;
            case Height:
                this.heightValue = new IntegerValue(amount, units);
                break;
            }
        }
        
        /**
         * Returns null for a dimension that was never set; the default branch is not reached by
         * the four constants.
         */
        public final IntegerValue getDimension(Dimension dimension) {
            switch(dimension) {
            case X:
                return this.xValue;
            case Y:
                return this.yValue;
            case Width:
                return this.widthValue;
            case Height:
                return this.heightValue;
            default:
                return null;
            }
        }

        public final Experience setTransparentBackground(Trilean transparentBackground) {
            this.transparentBackground = transparentBackground;
            return this;
        }

        public final Trilean getTransparentBackground() {
            return this.transparentBackground;
        }

        /**
         * Sets a custom behavior to control whether or not an experience closes
         * whenever a user presses outside of the experience.
         * Returns this object for chaining.
         */
        public final Experience setDismissOnTouchOutside(Trilean dismissOnTouchOutside) {
            this.dismissOnTouchOutside = dismissOnTouchOutside;
            return this;
        }

        /**
         * Returns the custom behavior associated with experience closure upon
         * user press outside of the experience.
         */
        public final Trilean getDismissOnTouchOutside() {
            return this.dismissOnTouchOutside;
        }

        /**
         * Allows an experience to opt out of implicit closures.
         * Returns this object for chaining.
         */
        public final Experience setDisableImplicitDismiss(Trilean disableImplicitDismiss) {
            this.disableImplicitDismiss = disableImplicitDismiss;
            return this;
        }

        public final Trilean getDisableImplicitDismiss() {
            return this.disableImplicitDismiss;
        }

        public final Experience setPresentationMode(PresentationMode presentationMode) {
            this.presentationMode = presentationMode;
            return this;
        }

        public final PresentationMode getPresentationMode() {
            return this.presentationMode;
        }

        /**
         * Determines if two Experience objects are equal. Returns false if
         * either of them is null.
         */
        public static boolean areEqual(final Experience experience1,
                final Experience experience2) {
            // Uses the same reference identity as Tab.areEqual, since Experience does not override
            // equals.
            return experience1 != null && experience2 != null
                    && experience1.equals(experience2);
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The write order must mirror Experience(Parcel): name, mode and the three Trileans by
         * enum name, four IntegerValues, the color flag and value, the tabs, then the names.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.name);
            out.writeString(this.presentationMode.name());
            out.writeString(this.transparentBackground.name());
            out.writeString(this.dismissOnTouchOutside.name());
            out.writeString(this.disableImplicitDismiss.name());
            
            IntegerValue.writeToParcel(this.xValue, out);
            IntegerValue.writeToParcel(this.yValue, out);
            IntegerValue.writeToParcel(this.widthValue, out);
            IntegerValue.writeToParcel(this.heightValue, out);

            if (this.backgroundColor != null) {
                out.writeInt(1);
                out.writeInt(this.backgroundColor);
            } else {
                out.writeInt(0);
            }

            out.writeInt(this.tabs.size());
            // Tabs are written in HashMap iteration order, which is not the order they were added;
            // the order is carried instead by tabNames, written next.
            for (Tab t : this.tabs.values()) {
                out.writeParcelable(t, flags);
            }

            out.writeInt(this.tabNames.size());
            for (int i = 0; i < this.tabNames.size(); i++) {
                out.writeString(this.tabNames.get(i));
            }
        }
    }
}
