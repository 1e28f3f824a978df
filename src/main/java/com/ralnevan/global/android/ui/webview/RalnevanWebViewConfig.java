/*
 * Describes how a web view experience is presented and which experience and tab to open, and
 * carries that across activity boundaries as a Parcelable. Setters return this so calls can be
 * chained. setPresentationMode() derives both orientation styles from the mode, resetting them to
 * the default for None. The experience map starts as a copy of the registry defaults, and
 * getExperience() consults the registry first and this map second. writeToParcel() and the private
 * Parcel constructor must read and write fields in the same order.
 */
package com.ralnevan.global.android.ui.webview;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationStyle;

import static com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanWebViewConfig implements Parcelable
{
    /**
     * Both styles change only through setPresentationMode() or when read back from a parcel.
     */
    private PresentationStyle landscapeStyle = DEFAULT_PRESENTATION_STYLE;
    private PresentationStyle portraitStyle = DEFAULT_PRESENTATION_STYLE;
    private PresentationMode presentationMode = PresentationMode.None;
    private boolean dismissable = false;
    private boolean animated = true;
    private boolean transparent = false;
    /**
     * ARGB int for opaque black.
     */
    private int backgroundColor = 0xFF000000;

    private String experienceId = null;
    private String tabId = null;
    /**
     * Holds a copy of the registry defaults taken at construction; entries added to the registry
     * later are not picked up here.
     */
    private HashMap<String, Experience> experiences;
    
    /**
     * Null means unset; getOptions() then returns an empty object.
     */
    private JSONObject options = null;
    
    public RalnevanWebViewConfig()
    {
        experiences = new HashMap<String, Experience>();
        
        // If defaults() returns null, the map stays empty. Copying entry by entry means later puts
        // into this map leave the registry's map untouched.
        HashMap<String, Experience> defaults = ExperienceRegistry.defaults();
        if (defaults != null)
        {
            for (String key : defaults.keySet())
            {
                experiences.put(key, defaults.get(key));
            }
        }
    }

    /**
     * A null mode fails the None check and then throws NullPointerException when the styles are
     * derived.
     */
    public final RalnevanWebViewConfig setPresentationMode(
        RalnevanWebViewExperience.PresentationMode presentationMode)
    {
        this.presentationMode = presentationMode;
        if (this.presentationMode == PresentationMode.None)
        {
            this.landscapeStyle = DEFAULT_PRESENTATION_STYLE;
            this.portraitStyle = DEFAULT_PRESENTATION_STYLE;
            Logger.warn("RalnevanWebViewConfig", "Presentation styles: landscape "+this.landscapeStyle+", portrait "+this.portraitStyle+" (reset based on presentation mode None)");
        }
        else
        {
            this.landscapeStyle = this.presentationMode.landscapePresentationStyle();
            this.portraitStyle = this.presentationMode.portraitPresentationStyle();
            Logger.warn("RalnevanWebViewConfig", "Presentation styles: landscape "+this.landscapeStyle+", portrait "+this.portraitStyle+" (based on presentation mode "+this.presentationMode+" on "+(DeviceInfo.isXLargeScreen(Ralnevan.__private.getContext()) ? "xlarge" : "non-xlarge")+")");
        }
        return this;
    }

    public final PresentationStyle getLandscapeStyle()
    {
        return this.landscapeStyle;
    }

    public final PresentationStyle getPortraitStyle()
    {
        return this.portraitStyle;
    }

    public final RalnevanWebViewConfig disableDismissable()
    {
        this.dismissable = false;
        return this;
    }

    public final boolean isDismissable()
    {
        return this.dismissable;
    }
    
    public final RalnevanWebViewConfig setAnimated(boolean animated)
    {
        this.animated = animated;
        return this;
    }
    
    public final boolean isAnimated()
    {
        return this.animated;
    }

    public final boolean isTransparent()
    {
        return this.transparent;
    }

    public final int getBackgroundColor()
    {
        return this.backgroundColor;
    }

    public final RalnevanWebViewConfig setExperienceId(String experienceId)
    {
        // Passes a null tab, so this also clears any tab set earlier.
        return setExperienceIds(experienceId, null);
    }

    public final RalnevanWebViewConfig setExperienceIds(String experienceId, String tabId)
    {
        this.experienceId = experienceId;
        this.tabId = tabId;
        return this;
    }

    public final String getExperienceId()
    {
        return this.experienceId;
    }

    public final String getTabId()
    {
        return this.tabId;
    }

    /**
     * An id present in both the registry and this config resolves to the registry's entry; null is
     * returned if neither has it.
     */
    public final Experience getExperience(String experienceId)
    {
        Experience experience = ExperienceRegistry.find(experienceId);
        
        if (experience == null)
        {
            experience = this.experiences.get(experienceId);
        }
        
        return experience;
    }
    
    public final RalnevanWebViewConfig setOptions(JSONObject options)
    {
        this.options = options;
        return this;
    }
    
    public final JSONObject getOptions()
    {
        // When unset, each call returns a new empty object, so changes made to it are not stored.
        return this.options != null ? this.options : new JSONObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: three enum names, the color, three flags, experience and tab ids, the map
        // size followed by key/value pairs, and finally the options JSON text.
        dest.writeString(this.landscapeStyle.name());
        dest.writeString(this.portraitStyle.name());
        dest.writeString(this.presentationMode.name());
        dest.writeInt(this.backgroundColor);
        // Booleans are written as 1 or 0 and read back with == 1.
        dest.writeInt(this.dismissable ? 1 : 0);
        dest.writeInt(this.animated ? 1 : 0);
        dest.writeInt(this.transparent ? 1 : 0);

        dest.writeString(this.experienceId);
        dest.writeString(this.tabId);
        
        dest.writeInt(this.experiences.size());
        for (Map.Entry<String, Experience> entry : this.experiences.entrySet())
        {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), 0);
        }
        
        // getOptions() is used so unset options are written as "{}" rather than null.
        dest.writeString(getOptions().toString());
    }

    public static final Parcelable.Creator<RalnevanWebViewConfig> CREATOR = new Parcelable.Creator()
        {
            public RalnevanWebViewConfig createFromParcel(Parcel in)
            {
                return new RalnevanWebViewConfig(in);
            }

            public RalnevanWebViewConfig[] newArray(int size)
            {
                return new RalnevanWebViewConfig[size];
            }
        };
        
    /**
     * This does not run the public constructor, so experiences come only from the parcel, not from
     * the registry defaults. Field initializers still run first, so a style or mode whose name
     * fails valueOf() keeps its default.
     */
    private RalnevanWebViewConfig(Parcel in)
    {
        try
        {
            landscapeStyle = PresentationStyle.valueOf(in.readString());
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("RalnevanWebViewConfig","Unable to read landscape presentation style from parcel", e);
        }
        
        try
        {
            portraitStyle = PresentationStyle.valueOf(in.readString());
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("RalnevanWebViewConfig","Unable to read portrait presentation style from parcel", e);
        }
        
        try
        {
            presentationMode = PresentationMode.valueOf(in.readString());
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("RalnevanWebViewConfig","Unable to read presentation mode from parcel", e);
        }
        
        this.backgroundColor = in.readInt();
        this.dismissable = in.readInt() == 1;
        this.animated = in.readInt() == 1;
        this.transparent = in.readInt() == 1;

        // Java evaluates arguments left to right, so the experience id is read before the tab id,
        // matching the write order.
        this.setExperienceIds(in.readString(), in.readString());
        
        int sizeExperiences = in.readInt();
        // The count from the parcel is used only as the initial capacity hint.
        HashMap<String, Experience> experiences = new HashMap<String, Experience>(sizeExperiences);
        for (int i = 0; i < sizeExperiences; i++)
        {
            String experienceId = in.readString();
            // Experience's class loader is passed so the parcelable entries can be unmarshalled.
            Experience experience = in.readParcelable(Experience.class.getClassLoader());
            experiences.put(experienceId, experience);
        }
        this.experiences = experiences;
        
        try
        {
            String optionsString = in.readString();
            this.options = new JSONObject(optionsString);
        }
        catch (JSONException e)
        {
            // On a JSON parse failure, options stays null and getOptions() yields an empty object.
            Logger.error("RalnevanWebViewConfig", "Unable to read experience options from parcel");
        }
    }
}
