/*
 * Hosts web content in a full-window dialog over a host activity and reports one outcome back to
 * whoever launched it. startOnUiThread runs onCreate2 and onStart2 on the UI thread. onCreate2
 * builds the dialog, a content frame and a ClassicWebViewArch presenter, then presents the
 * configured start experience, downloading the sitemap first when none is cached. The arch calls
 * back into this class for presentation, errors, progress and messages. fixLayout sizes and places
 * the web view for the current presentation style whenever the frame resizes or a presentation
 * completes. Results go through finishWithResult, which holds them in pendingResult until the
 * dialog's dismiss listener calls broadcastResult; resultDelivered makes the first call win.
 */
package com.ralnevan.global.android.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.DeviceInfo;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.ui.ShardLifeCycleHandler;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchExperienceCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchPresentationCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.RalnevanWebViewArch;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.PresentedState;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Dimension;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationStyle;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.IntegerValue;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.ScriptInjector;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;
import com.ralnevan.ww.android.util.AlertHelper;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Internal shard implementation for RalnevanWebViewActivity.
 */
public final class RalnevanWebViewActivityShard extends ShardLifeCycleHandler implements ArchExperienceCallback {

    /**
     * Public interface to implement for handling RalnevanWebViewActivityShard callback, called when the shard is
     * created and when it is dismissed.
     */
    @PrivateAPI
    public interface IRalnevanWebViewShardCallback {
        /**
         * Called at the end of broadcastResult, after the result broadcast has been sent.
         */
        public void onDismissed();
        /**
         * Called at the very start of onCreate2, before the network check, so it fires even when
         * the shard finishes straight away without network.
         */
        public void onCreated();
    }

    private static final String TAG = "RalnevanWebViewActivity";
    
    /**
     * Never null once the constructor has run, because a null argument is replaced with a no-op
     * implementation.
     */
    private IRalnevanWebViewShardCallback callback = null;
    /**
     * Supplies the portrait and landscape styles, the start experience and tab ids, the options,
     * and the animated flag read when deciding dismiss-on-touch-outside.
     */
    RalnevanWebViewConfig config;
    /**
     * Owns the dialog and provides window metrics and the UI thread. A null value is only logged
     * by the constructor, while later methods dereference it.
     */
    Activity activity = null;
    /**
     * Full-window frame inside the dialog. Its size changes drive fixLayout, and its click
     * listener cancels the dialog when the experience allows dismiss-on-touch-outside.
     */
    RelativeLayout contentFrame = null;
    /**
     * Copied into the "responseId" extra of the result broadcast, so receivers can match the
     * result to their request.
     */
    private String responseId = null;
    /**
     * Set by the first finishWithResult so that later results are ignored. Cleared again in
     * onCreate2 after the dialog is built.
     */
    private boolean resultDelivered = false;
    
    /**
     * Created in onCreate2. While it is null, fixLayout returns early and finishWithResult
     * broadcasts directly.
     */
    Dialog webViewDialog = null;
    /**
     * Recomputed from the orientation on every fixLayout call. Also read later by the deferred
     * runnable that applies the window animations.
     */
    private PresentationStyle presentationStyle = null;
    /**
     * Null until onCreate2 gets past the network check. onStart2 relies on that to skip its work
     * when nothing was built.
     */
    RalnevanWebViewArch archPresenter = null;

    // Result waiting to be broadcast once the dialog is gone.
    private ArrayList<String> pendingResult = null;

    /**
     * Fragment tag used to detect an earlier progress dialog in the fragment manager before adding
     * this one.
     */
    private String progressDialogTag = "ralnevan_webview_progress_dialog";
    /**
     * Created lazily by showProgressDialog and kept across pause and resume, so its last progress
     * value can be read when it is restored.
     */
    private ProgressDialogFragment progressDialog = null;
    /**
     * Captured in onPause2 and consumed once in onPostResume2. Cleared early when progress reaches
     * 100, so a finished load is not shown again after resume.
     */
    private boolean progressWasShowing = false;

    /**
     * Only stores its arguments. The dialog, frame and arch are built later by onCreate2.
     */
    public RalnevanWebViewActivityShard(Activity activity, 
    		RalnevanWebViewConfig config, 
    		String responseId, 
    		IRalnevanWebViewShardCallback callback) {
        this.activity = activity;
        this.config = config;
        // Substitutes an empty callback so the rest of the class can call onCreated and
        // onDismissed without null checks.
        this.callback = (null == callback) ? new IRalnevanWebViewShardCallback() {
            
            @Override
            public void onDismissed() {
            }

            @Override
            public void onCreated() {
            }
            
        } : 
        callback;
        // A null activity is reported but not rejected. startOnUiThread and onCreate2 would then
        // fail when they dereference it.
        if (null == this.activity) {
        	Logger.error(TAG, "Activity passed to constructor is null!");
        }
        this.responseId = responseId;
    }
    
    /**
     * Action of the local result broadcast: the canonical name of RalnevanWebViewActivity plus
     * ".Result". Receivers must register for exactly this string to get the array and responseId
     * extras.
     */
    public static String getResultAction() {
    	return RalnevanWebViewActivity.class.getCanonicalName() + ".Result";
    }
    
    /**
     * Calls onCreate2 followed by onStart2 on the UI thread, unless the activity is finishing.
     */
    public void startOnUiThread() {
        // runOnUiThread is called on this.activity, while the runnable reads the local copy.
        final Activity target = this.activity;    // proxy local var for closure below
        // The dialog and its views are created inside onCreate2, so the whole start sequence is
        // posted to the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Skips everything for an activity that is already finishing. No dialog is built,
                // and no result is broadcast from this path.
                if (!target.isFinishing()) {
                    // Passing a null bundle makes presentStart true in onCreate2, so the
                    // configured start experience is presented.
                    onCreate2 (null, target); 
                    onStart2();
                }
            }
        });
        
    }
    
    /** 
     * Initialize or update presentation style for orientation
     * 
     * @param orientation
     *        The orientation identifier
     */
    private void updatePresentationStyle (int orientation)
    {
    	
    	// Any orientation other than landscape, including undefined, takes the portrait branches
    	// below.
    	boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
    	// Dereferences archPresenter, so this must only run after onCreate2 has assigned it.
    	Experience exp      = this.archPresenter.getExperience();
    	// With no current experience the mode counts as None, so the config's styles apply.
    	PresentationMode  mode = ((exp != null)
                                ? exp.getPresentationMode()
                                : PresentationMode.None);

        // An experience's own presentation mode takes precedence over the config. The config
        // styles are used only when the mode is None.
        if  (mode != PresentationMode.None)
        {
        	if (landscape)
        	{
        		this.presentationStyle = mode.landscapePresentationStyle();
        		Logger.info (TAG,  "Set presentation style " + this.presentationStyle + " (based on experience presentation mode " + mode + " in landscape)");
            }
            else
            {
            	this.presentationStyle = mode.portraitPresentationStyle();
            	Logger.info (TAG,  "Set presentation style " + this.presentationStyle + " (based on experience presentation mode " + mode + " in portrait)");
            }
        }
        else 
        {
        	if (landscape)
        	{
        		this.presentationStyle = this.config.getLandscapeStyle();
        		Logger.info (TAG,  "Set presentation style " + this.presentationStyle + " (based on web view config in landscape)");
        	}
        	else
        	{
        		this.presentationStyle = this.config.getPortraitStyle();
        		Logger.info (TAG,  "Set presentation style " + this.presentationStyle + " (based on web view config in portrait)");
        	}
        }
    }
    
    /**
     * Returns pixels for one dimension: the experience's value for dim if it has one, otherwise
     * the default, otherwise null. fixLayout passes the window extent on that axis as baseValue
     * and the display density as scaleFactor; IntegerValue.toPixels does the unit conversion.
     */
    private static Integer resolveDimension (
            Experience exp, Dimension dim, 
            int baseValue, float scaleFactor, IntegerValue defaultValue)
    {
        // Null tells fixLayout the dimension is unspecified. For X and Y this leaves the web view
        // centered.
        Integer resolvedValue      = null;	// Use default position (centered)
        IntegerValue specifiedValue = null;
    	
    	// Use experience dimension if specified, use default otherwise
    	if  (exp != null)
    	{
    	    specifiedValue = exp.getDimension (dim);
    	}
    	// A value from the experience wins even when a default is supplied. The default is
    	// converted only when the experience is missing or has no value for dim.
    	if  (specifiedValue != null)
    	{
    		resolvedValue = specifiedValue.toPixels (baseValue, scaleFactor);
        }
        else if (defaultValue != null)
        {
        	resolvedValue = defaultValue.toPixels (baseValue, scaleFactor);
        }
    	
    	return resolvedValue;    	
    }
    
    
    /**
     * Repositions the web view for the current presentation style and window size.
     */
    public void fixLayout (int                 orientation, 
                           int   windowWidth,
                           int   windowHeight)
    {        
        // Large screens give drawers a fixed default width instead of one that depends on
        // orientation.
        boolean largeScreen = DeviceInfo.isLargeScreen (this.activity);
        // The style is recomputed on every call, so a rotation that changes the mapped style takes
        // effect at the next resize.
        this.updatePresentationStyle (orientation);
        
        // Nothing can be positioned until the dialog and the web view exist. A null style from the
        // experience or the config also leaves the layout untouched.
        if ( (this.presentationStyle == null)
        ||   (this.webViewDialog == null)
        ||   (this.archPresenter.getWebView() == null) )
        {
            return;
        }
        
        Logger.debug (TAG, "Fixing layout for " + this.presentationStyle + ", orientation " + orientation);

        
        /// obtain current screen coords
        
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        // Non-positive sizes mean the caller has no measurement, as when onPresented passes 0 and
        // 0. The activity's visible display frame then supplies the size instead.
        if  (windowWidth <= 0
        ||   windowHeight <= 0)
        {
            Rect visibleDisplayFrame = new Rect();
            this.activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame (visibleDisplayFrame);
            windowWidth   = visibleDisplayFrame.width();
            windowHeight  = visibleDisplayFrame.height ();
        }

        // Get display metrics for unit conversion (e.g. DIP to pixels)
        DisplayMetrics dm = new DisplayMetrics();
        // The density from these metrics is the scaleFactor passed to every resolveDimension call
        // below.
        display.getMetrics (dm);

        /// get experience and layout information
        
        int width    = ViewGroup.LayoutParams.MATCH_PARENT;
        // Drawers keep MATCH_PARENT on the axis they do not set: left and right drawers
        // span the full height, top and bottom drawers the full width. Styles outside the switch
        // fill both axes.
        int height   = ViewGroup.LayoutParams.MATCH_PARENT;
        // x and y become margins only when both positions were specified and absolutely is set.
        int x         =  0;
        int         y = 0;
        String      positionDescription = "";
        
        // Centering is the fallback for a floating window without a full position and for every
        // style the switch does not handle.
        int           alignParent = RelativeLayout.CENTER_IN_PARENT;
        boolean absolutely = false;
        // May be null. resolveDimension then falls back to each default.
        Experience exp = this.archPresenter.getExperience();
        
        // Each case sets only the sizes it controls. The unset axis stays MATCH_PARENT, and
        // alignment is set only where placement is relative.
        switch (this.presentationStyle)
        {
            /// NORMAL MODAL
            
            case FloatingWindow:
                 
                // Floating window defaults of 320 by 384 device-independent pixels, used when the
                // experience gives no width or height.
                IntegerValue defaultWidth = new IntegerValue (320, Unit.DeviceIndependentPixels);
                IntegerValue defaultHeight = new IntegerValue (384, Unit.DeviceIndependentPixels);
                
                /// obtain specified or default dimensions
                width  = resolveDimension (exp, Dimension.Width , 
                                           windowWidth, dm.density, defaultWidth);
                height = resolveDimension (exp, Dimension.Height, 
                                           windowHeight, dm.density, defaultHeight);
                
                // Clamps the size to the window. For example, a resolved width of 900 in a
                // 720-pixel-wide window becomes 720, while a 640 stays 640.
                width    = Math.min (width , windowWidth );
                height    = Math.min (height, windowHeight);
                
                /// obtain specified or default position
                Integer posX = resolveDimension (exp, Dimension.X, 
                                           windowWidth , dm.density, null);
                // Positions have no default, so each stays null unless the experience specifies
                // it.
                Integer posY = resolveDimension (exp, Dimension.Y, 
                                           windowHeight, dm.density, null);
                
                // Absolute placement needs both coordinates. If only X or only Y is given, the
                // window is centered and the single coordinate is ignored.
                if  (posX != null
                &&   posY != null)
                {
                    // Switches the layout params below from an alignment rule to top and left
                    // margins.
                    absolutely = true;
                    x = posX;
                    y = posY;
                    positionDescription = "absolutely positioned at [" + posX + ", " + posY + "]";    
                }
                else
                {
                    positionDescription = "center in parent";
                }
                break;
                
            /// DRAWER DOCKED ON LEFT
            
            case DrawerDockLeft:
                // Set size
                width = Math.min (largeScreen ? 
                                  resolveDimension (exp, Dimension.Width, windowWidth, dm.density, new IntegerValue (480, Unit.DeviceIndependentPixels)).intValue() :
                                  ((orientation == Configuration.ORIENTATION_PORTRAIT)
                                          ? resolveDimension (exp, Dimension.Width, windowWidth, dm.density, new IntegerValue (80,  Unit.Percent)).intValue()
                                          : resolveDimension (exp, Dimension.Width, windowWidth, dm.density, new IntegerValue (display.getHeight(), Unit.UnscaledPixels)).intValue()),
                                  windowWidth);
                
                // The drawer width above takes the experience Width when present. Otherwise it is
                // 480 device-independent pixels on large screens, 80 percent of the window in
                // portrait, or the display height in raw pixels in landscape. The result is always
                // clamped to the window width.
                alignParent = RelativeLayout.ALIGN_PARENT_LEFT;
                positionDescription = "align parent left";
                break;
            
            /// DRAWER DOCKED ON RIGHT
                
            case DrawerDockRight:
                // Set size
                width = Math.min (largeScreen ? 
                		resolveDimension (exp, Dimension.Width, windowWidth, dm.density, new IntegerValue (480, Unit.DeviceIndependentPixels)).intValue() :
                		((orientation == Configuration.ORIENTATION_PORTRAIT)
                						? resolveDimension (exp, Dimension.Width, windowWidth, dm.density, new IntegerValue (80, Unit.Percent)).intValue()
                						: resolveDimension (exp, Dimension.Width, windowWidth, dm.density, new IntegerValue (display.getHeight(), Unit.UnscaledPixels)).intValue()),
                		windowWidth);
                
                // Same width rule as the left drawer, mirrored to the right edge.
                alignParent = RelativeLayout.ALIGN_PARENT_RIGHT;
                positionDescription = "align parent right";
                break;
                
            /// DRAWER DOCKED ON BOTTOM
            
            case DrawerDockBottom:
                // Set size
            	height        = Math.min (resolveDimension (exp, Dimension.Height, 
            			windowHeight, dm.density, new IntegerValue (80, Unit.Percent)).intValue(), 
            			windowHeight);

            	// Height defaults to 80 percent of the window height and is clamped to it. Width
            	// stays MATCH_PARENT, so the drawer spans the bottom edge.
            	alignParent = RelativeLayout.ALIGN_PARENT_BOTTOM;
            	positionDescription = "align parent bottom";
                break;
                
            /// DRAWER DOCKED ON TOP
                
            case DrawerDockTop:
                // Set size
                height = Math.min (resolveDimension (exp, Dimension.Height, 
                		windowHeight, dm.density, new IntegerValue (80, Unit.Percent)).intValue(), 
                		windowHeight);

                // Same sizing as the bottom drawer, anchored to the top edge instead.
                alignParent = RelativeLayout.ALIGN_PARENT_TOP;
                positionDescription = "align parent top";
                break;
            
            /// OTHER PRESENTATION STYLES
            
            default:
                // Unhandled styles fill the frame on both axes and keep the CENTER_IN_PARENT rule.
                break;
        };
        
        Logger.info (TAG + " xyzzy", String.format (
                "Positioning WebView at [%4d x %4d]\n" +   // web view size
                "                within [%4d x %4d], ",    // window size
                width, height, windowWidth, windowHeight)
            + positionDescription);
        
        /// create layout parameters
        
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (width, height);
        // Margins are measured from the frame's top-left corner. No alignment rule is added in
        // this branch, so the margins alone place the view.
        if  (absolutely)
        {
            params.leftMargin = x;
            params.topMargin  = y;
        }
        else // otherwise use relative layout alignment
        {
            // A verb-only rule such as CENTER_IN_PARENT or ALIGN_PARENT_LEFT takes TRUE.
            params.addRule (alignParent , RelativeLayout.TRUE);
        }
        // Makes RelativeLayout use the parent as the anchor when a rule refers to a missing
        // sibling.
        params.alignWithParent = true;
        
        // Resize asynchronously.
        final Timer timer = new Timer();
        // The params are applied on a timer tick and then on the UI thread rather than
        // immediately. fixLayout runs from the frame's onSizeChanged, in the middle of a layout
        // pass.
        timer.schedule (new TimerTask()
        {
            @Override
            public void run()
            {
                // setLayoutParams and the window calls touch views, so they are sent back to the
                // UI thread from the timer thread.
                RalnevanWebViewActivityShard.this.activity.runOnUiThread (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // params are captured when fixLayout runs, but presentationStyle is read
                        // only when this runnable runs. A later fixLayout in between can therefore
                        // change which animations get applied.
                        RalnevanWebViewActivityShard.this.archPresenter.getWebView().setLayoutParams (params);
                        // The animation style resource is looked up by the name the presentation
                        // style provides.
                        RalnevanWebViewActivityShard.this.webViewDialog.getWindow().setWindowAnimations (
                            RalnevanResource.getStyleId(presentationStyle.getAnimations()));
                    }
                });
                // Each fixLayout creates its own Timer. Cancelling it after the single run ends
                // its background thread.
                timer.cancel();
            }
        }, 1);
    }

    /**
     * Implemented callback for RalnevanWebViewArch
     * 
     * @param activity
     */
    @Override
    public void showNoNetworkMessage(Activity activity) {
        // Show an alert
        AlertHelper.create (activity, 
            RalnevanResource.getString ("ralnevan_no_network_message")).show();
        
        // Broadcast & dismiss
        finishWithResult (errorResultForMap (ErrorMap.NETWORK_UNAVAILABLE));
    }

    /**
     * Initialize the activity.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate2 (Bundle savedInstanceState, final Activity activity) {
        // Lifecycle entry for the shard. startOnUiThread calls it with a null bundle.
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onCreate()");
        super.onCreate (savedInstanceState, activity);

        // The creation callback fires before the network check, so a caller can see onCreated and
        // then an immediate onDismissed.
        callback.onCreated();
        
        // If there's no network, post the offline message and call it a day.
        
        if  (!Ralnevan.__private.isNetworkAvailable ())
        {
            // Exits before any dialog or arch exists. finishWithResult then finds no dialog and
            // broadcasts at once, and archPresenter stays null for onStart2.
            Logger.info (TAG, "Broadcast and dismiss with network unavailable message");
            finishWithResult (errorResultForMap (ErrorMap.NETWORK_UNAVAILABLE));
            return;
        }
        
        /// create WebView dialog
        Logger.debug (TAG, "Create WebView dialog ");
        // Dialog subclass that adds key filtering and lets the arch veto cancellation.
        Dialog dialog = new Dialog (this.activity, RalnevanResource.getStyleId("Ralnevan.WebView.Opaque")) {
        	
        	// Both flags are set once and never cleared, so each dialog instance passes at most
        	// one Back and one Search key down to super.
        	private boolean backPressHandled = false;
        	private boolean searchHandled = false;
            @Override
            public boolean onKeyDown (int keyCode, KeyEvent event) {
                // While the arch reports it is showing, Back is consumed here and never reaches
                // the dialog's own handling.
                if  (keyCode == KeyEvent.KEYCODE_BACK) {
                    Logger.info (TAG, "WebView dialog onKeyDown - Back pressed");
                    // Let the arch handle Back first.
                    if  (RalnevanWebViewActivityShard.this.archPresenter.isShowing()) {
                        return true;
                    }
                }
                // Guards the two flags with the dialog as the lock.
                synchronized (this) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        if  (this.searchHandled) {
                            Logger.info (TAG, "WebView dialog onKeyDown - Search - Swallow");
                            return true;
                        }
                        this.searchHandled = true;
                        Logger.info (TAG, "WebView dialog onKeyDown - Search - Send to super");
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        if  (this.backPressHandled)	{
                            Logger.info (TAG, "WebView dialog onKeyDown - Back - Swallow");
                            return true;
                        }
                        this.backPressHandled = true;
                        Logger.info (TAG, "WebView dialog onKeyDown - Back - Send to super");
                        break;

                    default:
                        Logger.info (TAG, "WebView dialog onKeyDown - Other - Send to super");
                        break;
                    }
                    
                    // Back keys that get this far reach the dialog's default handling, which leads
                    // to onBackPressed and then cancel below.
                    return super.onKeyDown (keyCode, event);
                }   
            }

            @Override
            public void onBackPressed () {
                Logger.info (TAG, "WebView dialog onBackPressed");
                // The default Dialog back handling cancels a cancelable dialog, which ends up in
                // the cancel override below.
                super.onBackPressed();
            }

            // Returning false refuses the search request, so no search UI opens over the web view.
            @Override
            public boolean onSearchRequested () {
                Logger.info (TAG, "WebView dialog onSearchRequested - Blocking");
                // Block the search button.
                return false;
            }   

            // The arch first tries to dismiss itself. Only when tryDismiss returns false does the
            // dialog really cancel, which triggers onCancel and a dismiss result.
            @Override
            public void cancel ()
            {
                if  (!RalnevanWebViewActivityShard.this.archPresenter.tryDismiss (false))
                {
                    super.cancel();
                }
            }
        };	
        // A window feature must be requested before setContentView, which is why this comes first.
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE); 
        // Top-left gravity puts the window origin at the screen's top-left, the point the frame's
        // margins are measured from.
        dialog.getWindow().setGravity (Gravity.TOP|Gravity.LEFT);
        // Ties the dialog to the host activity.
        dialog.setOwnerActivity (this.activity);

        // Reruns fixLayout with the measured size and the current orientation on every size
        // change, so rotation and window resizing reposition the web view.
        this.contentFrame = new RelativeLayout (this.activity) {
            @Override protected void onSizeChanged (int x, int y, int oldx, int oldy)
            {
                Logger.info (TAG + " xyzzy", "Frame - onSizeChanged(" + oldx + " x " + oldy + " -> " + x + " x " + y + ")");
                super.onSizeChanged (x, y, oldx, oldy);
                RalnevanWebViewActivityShard.this.fixLayout (this.getResources().getConfiguration().orientation, x, y);
            }
        };
        // With MATCH_PARENT the frame and the window fill the screen, and the web
        // view is positioned inside them.
        dialog.setContentView (this.contentFrame, new FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sets the window size after setContentView so the dialog window itself covers the whole
        // screen.
        dialog.getWindow().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // Falls back to no flags when the activity, its window or its attributes are missing.
        final int activityFlags = ((this.activity != null) && (this.activity.getWindow() != null) && (this.activity.getWindow().getAttributes() != null)) ?
                this.activity.getWindow().getAttributes().flags : 0;

        // Keep the activity's fullscreen flag and dim what lies behind the dialog.
        final int flags = (activityFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        
        // The flags are also the mask, so only FLAG_DIM_BEHIND and the activity's FLAG_FULLSCREEN,
        // if set, are changed. All other window flags keep their values.
        dialog.getWindow().setFlags (flags, flags);
        // Dims the content behind the dialog to 60 percent.
        dialog.getWindow().getAttributes().dimAmount = 0.6f;

        // A cancel that gets past the override reports a plain dismiss, unless another result was
        // already delivered.
        dialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                Logger.info (TAG, "WebView dialog onCancel");
                finishWithResult (dismissedResult());
            }
        });

        // Final step for every result that waits on the dialog.
        dialog.setOnDismissListener (new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss (DialogInterface dialog) {
                Logger.info (TAG, "WebView dialog onDismiss");
                // Turns JavaScript off in the web view once the dialog is gone.
                RalnevanWebViewActivityShard.this.archPresenter.getWebView().getSettings().setJavaScriptEnabled (false);
                // A cancel has already broadcast its dismiss result, as the dialog was no longer
                // showing when its listener ran.
                if  (!RalnevanWebViewActivityShard.this.resultDelivered || (RalnevanWebViewActivityShard.this.pendingResult != null))
                {
                    // Broadcasts when no result was recorded, which sends a dismiss, or when
                    // finishWithResult parked one. For example, an error result dismisses the
                    // dialog, reaches here with pendingResult set, and is broadcast and then
                    // cleared.
                    broadcastResult();
                }
            }
        });
        
        // From here on, finishWithResult dismisses this dialog when it is showing instead of
        // broadcasting directly.
        this.webViewDialog = dialog;

        /// setup WebView
        Logger.info ("RalnevanWebViewArchFactory", "Creating Classic arch");
        // The classic arch is the only presenter this shard creates.
        this.archPresenter = new ClassicWebViewArch();
        // Receives two callbacks: an anonymous one for presentation success and failure, and this
        // shard for progress, messages, network and quit events.
        this.archPresenter.initialize(savedInstanceState, activity, this.config, new ArchPresentationCallback() {
            
            // Runs once the arch has shown a tab. Layout is fixed first, then the dialog is shown,
            // then the page is told its state.
            @Override
            public void onPresented(PresentedState presentation, 
                    										RalnevanWebView webView, 
                    										Experience experience, 
                    										JSONObject                 experienceState, 
                    										Tab tabToShow, 
                    										JSONObject                 tabToShowState, 
                    										Tab                        tabToHide) {
                Logger.info (TAG, "Presentation complete: " + presentation);
                // Passing 0 by 0 makes fixLayout measure the activity's visible display frame
                // itself.
                RalnevanWebViewActivityShard.this.fixLayout 
                    (RalnevanWebViewActivityShard.this.activity.getResources().getConfiguration().orientation, 0, 0);

                // Show webViewDialog.
                RalnevanWebViewActivityShard.this.webViewDialog.show();
                                
                // When the experience's dismiss-on-touch-outside value evaluates true (toBoolean
                // receives the config's animated flag), taps on the frame outside the web view
                // cancel the dialog. Otherwise any listener left from an earlier presentation is
                // removed.
                if  ((RalnevanWebViewActivityShard.this.archPresenter != null)
                && (RalnevanWebViewActivityShard.this.archPresenter.getExperience().getDismissOnTouchOutside().toBoolean(RalnevanWebViewActivityShard.this.config.isAnimated()))
                )
                {
                    RalnevanWebViewActivityShard.this.contentFrame.setOnClickListener (new View.OnClickListener()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            Logger.info (TAG, "WebView frame onClick");
                            // Goes through the cancel override, so the arch can still keep the
                            // dialog open.
                            RalnevanWebViewActivityShard.this.webViewDialog.cancel();
                        }
                    });			
                }
                else
                {
                    RalnevanWebViewActivityShard.this.contentFrame.setOnClickListener (null);
                }										

                
                // Queues the experience state, launch, shown and tab-presented notifications in
                // that order, then injects them into the page in one call.
                ScriptInjector injector = new ScriptInjector (webView, activity);
                injector.withExperienceState (experience, experienceState, tabToShow, tabToShowState, tabToHide);
                injector.withExperienceLaunched ();
                injector.withShown ();
                injector.withTabPresented (tabToShow.getName());
                injector.inject();
            }
            
            // Presentation failures become an error result carrying the error's code and localized
            // description.
            @Override
            public void onError (Error error) {
                Logger.error (TAG, "Experience failed to present: " + error.getDescription());
                finishWithResult (errorResultFor (error));
            }
        }, this);

        // Registers this arch as the active one. onResume2 repeats this on every resume.
        RalnevanWebViewRegistry.setActive (this.archPresenter);
        
        // Adds the web view to fill the frame at first. fixLayout later replaces these params with
        // style-specific ones.
        this.contentFrame.addView (this.archPresenter.getWebView(), new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /// present
        
        updatePresentationStyle (this.activity.getResources().getConfiguration().orientation);
        // Showing and then hiding at once creates the dialog window and its views without leaving
        // it visible. onPresented shows it for real.
        this.webViewDialog.show();
        this.webViewDialog.hide();
        
        // Clears the flag only after the dialog is built. The no-network exit above returns before
        // this point.
        this.resultDelivered = false;

        /// ensure static data is available
        
        // Use the savedInstanceState as a flag to see if this is the first time the activity has been launched.
        final boolean presentStart = (savedInstanceState == null);

        // Without a sitemap, the start experience waits for the download. A failed download
        // finishes the shard with that error.
        if (!SitemapManager.hasSitemap ())
        {
            Logger.info (TAG, "No sitemap. Attempting to download." );
            SitemapManager.download (
                "PreOpenWebView",
                new SitemapManager.DownloadCallback () {
                    @Override
                    public void onComplete  (SimpleAPIStatus status, Error error)
                    {
                        if  (status == SimpleAPIStatus.success)
                        {
                            Logger.info (TAG, "Sitemap downloaded successfully." );
                            // Restored instances, where savedInstanceState is non-null, skip the
                            // start experience even after a successful download.
                            if  (presentStart)
                            {
                                presentStartExperience();
                            }
                        }
                        else
                        {
                            Logger.error (TAG, "Sitemap failed to download: " + error.getLocalizedDescription() );
                            finishWithResult (errorResultFor (error));
                        }
                    }
                },
                this);
        }
        else if (presentStart)
        {
            presentStartExperience();
            // With a cached sitemap, the start experience is presented first and a refresh is then
            // requested in the background. A restored instance does neither.
            SitemapManager.refresh (true, "PostOpenWebView", null, null);
        }	
    }
    
    /**
     * Presents the config's experience, on its tab when one is given, or on the default tab when
     * the tab id is null. With no experience id nothing is presented and the dialog stays hidden.
     */
    private void presentStartExperience()
    {
        String experienceId = this.config.getExperienceId ();
        if  (experienceId != null)
        {
            String tabId = this.config.getTabId();
            if  (tabId != null)
            {
                Logger.info (TAG, "Presenting start experience " + experienceId + " tab " + tabId);
                this.archPresenter.presentTabInExperience (this.activity, experienceId, this.config.getOptions(), tabId, null);
            }
            else
            {
                Logger.info (TAG, "Presenting start experience " + experienceId + " (default tab)");
                this.archPresenter.presentTabInExperience (this.activity, experienceId, this.config.getOptions(), null, null);
            }
        }
    }

    /**
     * Re-registers this shard's arch as the active one every time the activity resumes.
     */
    @Override
    public void onResume2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onResume()");
        RalnevanWebViewRegistry.setActive (this.archPresenter);
        super.onResume2 ();
    }

    /**
     * A network loss at start only finishes the shard when the arch has no loaded document yet.
     * Loaded content stays up offline.
     */
    @Override
    public void onStart2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onStart()");

        // Nothing was built when onCreate2 ended without network; its result is already out.
        if  (this.archPresenter == null)
        {
            return;
        }

        Logger.debug (TAG, "onStart. Document loaded: " + this.archPresenter.getDocumentLoader().isDocumentLoaded () +
                ". Has network: " + Ralnevan.__private.isNetworkAvailable () + ".");

        super.onStart2 ();

        // If there's no network, post the offline message and call it a day.

        if  (!this.archPresenter.getDocumentLoader().isDocumentLoaded () &&
                !Ralnevan.__private.isNetworkAvailable ())
        {
            Logger.info (TAG, "Broadcast and dismiss with network unavailable message");
            finishWithResult (errorResultForMap (ErrorMap.NETWORK_UNAVAILABLE));
        }
    }

    /** Builds the packed result value that reflects an SDK dismiss.
         */
    public static ArrayList<String> dismissedResult()
    {
        ArrayList<String> result = new ArrayList<String>();
        // A result array holds the status ordinal as a string, then a description. For a dismiss
        // it is the dismiss ordinal followed by null, with no third entry.
        result.add (String.valueOf (DismissableAPIStatus.dismiss.ordinal()));
        result.add (null);
        return result;
    }
    
    /// Delivers the result once, dismissing the dialog first if it is showing.
    public void finishWithResult (ArrayList<String> result) {
        
        // Only the first result counts. For example, an error followed by a cancel still
        // broadcasts the error alone.
        if (!this.resultDelivered) {
            this.resultDelivered = true;
            // Parked here until the dialog's dismiss listener or the direct path below calls
            // broadcastResult.
            this.pendingResult = result;
            
            // Close the webViewDialog. If (and when) it finally goes away, we'll deliver the original pendingResult.
            if  ((this.webViewDialog != null) 
            && (this.webViewDialog.isShowing()))
            {
                // The dismiss listener then broadcasts pendingResult. Until onPresented shows the
                // dialog it stays hidden, so earlier failures take the direct path below.
                this.webViewDialog.dismiss();
            }
            else {
                // No dialog, or a hidden one: nothing will call the dismiss listener, so the
                // result goes out now.
                broadcastResult();
            }
        }
    }
    
    /**
     * Dismisses the arch, broadcasts the pending or dismissed result locally, clears it, and then
     * notifies the shard callback. Called directly and from the dialog's dismiss listener.
     */
    public void broadcastResult () {
        
        // tell archPresenter we're outta here
        if  (this.archPresenter != null)
        {
            this.archPresenter.dismiss ();
        }
        
        // With nothing pending, for example a dialog dismissed without any finishWithResult call,
        // the result is a plain dismiss.
        ArrayList<String> result = (this.pendingResult != null) ? this.pendingResult : dismissedResult();
        Logger.debug (TAG, "Broadcasting array to receivers." );
        Intent broadcastIntent = new Intent (RalnevanWebViewActivityShard.getResultAction());
        broadcastIntent.putExtra   ("responseId", this.responseId);
        broadcastIntent.putStringArrayListExtra   ("array", result);
        // A LocalBroadcastManager broadcast stays inside this process. Receivers must register for
        // getResultAction on the same context.
        LocalBroadcastManager.getInstance (Ralnevan.__private.getContext()).sendBroadcast (broadcastIntent);
        
        // Clearing this stops the dismiss listener's pendingResult check from sending the same
        // result a second time.
        this.pendingResult = null;
        
        callback.onDismissed();
    }

    @Override
    public void onPause2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onPause()");
        // Records whether the progress dialog was on screen, because dismissing it just after this
        // makes isAdded false.
        this.progressWasShowing = ((this.progressDialog != null) && this.progressDialog.isAdded());
        // Hide the progress dialog, but don't kill it.
        dismissProgressDialog();
        super.onPause2 ();
    }

    @Override
    public void onPostResume2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onPostResume()");
        super.onPostResume2 ();
        // Restores a progress dialog that was hidden by onPause2, at its last value, unless it is
        // still attached or the load reached 100. For example, a pause at 40 shows it again at 40.
        if (this.progressWasShowing) {
            this.progressWasShowing = false;
            if ( ( (progressDialog != null) && progressDialog.isAdded()) ) {
                return;
            }
            int progress = progressDialog.getProgress();
            if (progress < 100) {
                showProgressDialog (progress);
            }
        }
    }

    @Override
    public void onSaveInstanceState2 (Bundle savedInstanceState) {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onSaveInstanceState()");
        // The arch also saves its own state into this bundle. A restored bundle suppresses the
        // start experience in onCreate2.
        super.onSaveInstanceState2 (savedInstanceState);
        
        // Workaround for bug 19917
        savedInstanceState.putString  ("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        
        // Let the arch add its own state.
        this.archPresenter.saveState (savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState2 (Bundle savedInstanceState) {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onRestoreInstanceState()");
        super.onRestoreInstanceState2 (savedInstanceState);
    }

    @Override
    public void onPostCreate2 (Bundle savedInstanceState) {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onPostCreate()");
        super.onPostCreate2 (savedInstanceState);
    }

    @Override
    public void onRestart2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onRestart()");
        super.onRestart2 ();
    }

    @Override
    public void onStop2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onStop()");
        super.onStop2 ();
    }

    @Override
    public void onDestroy2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onDestroy()");
        super.onDestroy2 ();
    }

    @Override
    public void onUserLeaveHint2 () {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onUserLeaveHint()");
        super.onUserLeaveHint2 ();
    }

    @Override
    public void onNewIntent2 (Intent intent) {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onNewIntent()");
        super.onNewIntent2 (intent);
    }

    @Override
    public void onConfigurationChanged2 (Configuration newConfig) {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onConfigurationChanged()");
        super.onConfigurationChanged2 (newConfig);
    }

    @Override
    public void onActivityResult2 (int requestCode, int resultCode, Intent data) {
        Logger.info (TAG + " xyzzy", "RalnevanWebViewActivityShard - onActivityResult()");
        // Activity results are handed to the social session singleton before the base handler sees
        // them.
        FacebookSessionSingleton.getInstance().onActivityResult (this.activity, requestCode, resultCode, data);
        super.onActivityResult2 (requestCode, resultCode, data);
    }
    
    /**
     * Each load-progress report from the arch creates or re-adds the progress dialog and then sets
     * its value.
     */
    @Override
    public void onPageStatus(int loadProgress) {
        showProgressDialog (loadProgress);
    }

    /**
     * Updates the value only. It does nothing when no progress dialog has been created yet.
     */
    @Override
    public void setProgress(int progress) {
        setProgressDialogValue (progress);        
    }

    /**
     * Messages that arrive before the progress dialog exists are dropped.
     */
    @Override
    public void onMessage(String message) {
        if  (this.progressDialog != null)
        {
            this.progressDialog.setMessage (message);
        }
    }

    /**
     * Hides the progress dialog but keeps the fragment for reuse.
     */
    @Override
    public void onFinished() {
        dismissProgressDialog();
    }

    /**
     * A non-null list is copied and broadcast as-is as the result array, in place of the
     * status-based layout.
     */
    @Override
    public void onMessages(List<String> messages) {
        if (null == messages) {
            // No messages: report a plain dismiss.
            finishWithResult (dismissedResult());
        }
        else {
            finishWithResult (new ArrayList<String> (messages));
        }
    }

    /**
     * Sends the whole task to the background and finishes with a dismiss result whenever an
     * activity is given, even when moveTaskToBack returns false. A null activity only logs the
     * error.
     */
    @Override
    public void onQuitApplication(Activity activity) {
        Logger.info (TAG, "Quitting application (send to back)");
        boolean success = false;

        if(activity != null) {
            success =	activity.moveTaskToBack(true);
            finishWithResult (dismissedResult());
        }

        if (!success) {

            // Something went wrong.
            Logger.error (TAG, "Couldn't move task to back");
        }
    }
    
    /// Private Implementation
    
    private void showProgressDialog (int progress)
    {
        // Create the dialog if it doesn't already exist.
        
        if  (this.progressDialog == null)
        {
            // First use builds a determinate, non-cancelable progress dialog. It is reused on
            // every later call.
            this.progressDialog = new ProgressDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean ("indeterminate", false);
            this.progressDialog.setArguments (arguments);
            this.progressDialog.setCancelable (false);
        }
        
        // Every show starts from a reset dialog before any new value is set.
        this.progressDialog.reset();
        
        if  ((this.progressDialog != null)
                &&   (!this.progressDialog.isAdded()))
        {
            // Add the progress dialog to the manager if it isn't already present
            FragmentManager fm = FragmentHelper.getFragmentManagerForActivity (this.activity);
            FragmentTransaction ft = fm.beginTransaction();
            Logger.info (TAG, "ProgressDialogFragment show");
            // If a fragment already holds the tag, this dialog is removed in the same transaction
            // before being added again.
            if (fm.findFragmentByTag (this.progressDialogTag) != null) ft.remove (this.progressDialog);
            ft.add (this.progressDialog,  this.progressDialogTag);
            // Allows the commit even after the activity's state was saved, because progress
            // reports can arrive while it is paused.
            ft.commitAllowingStateLoss ();
        }

        // Values outside 0 to 100, such as -1, show the dialog without changing its value.
        if (progress >= 0 && progress <= 100) {
            setProgressDialogValue (progress);
        }
    }
    
    private void dismissProgressDialog ()
    {
        if  ((this.progressDialog != null)
        &&   (this.progressDialog.isAdded()) )
        {
            Logger.info (TAG, "ProgressDialogFragment dismiss");
            // Dismissing allows state loss for the same reason as the add. The fragment object is
            // kept so it can be shown again.
            this.progressDialog.dismissAllowingStateLoss();
        }		
    }
    
    private void setProgressDialogValue (int progress)
    {
        if (this.progressDialog != null) {
            Logger.debug (TAG, "ProgressDialogFragment set progress to " + progress);
            this.progressDialog.setProgress (progress);
            // At 100 the load counts as finished, so onPostResume2 will not bring the dialog back.
            if (progress >= 100) {
                this.progressWasShowing = false;
            }
        }
    }
    
    /** Builds the packed result value that reflects an SDK error.
     */
    private static ArrayList<String> errorResult (int errorCode, String description)
    {
        // Error results have three entries: the error status ordinal, the description, and the
        // code as a string. A code of 42 becomes the string "42".
        ArrayList<String> result = new ArrayList<String>();
        result.add (String.valueOf (DismissableAPIStatus.error.ordinal()));
        result.add (description);
        result.add (String.valueOf (errorCode));
        return result;
    }
    
    
    /** Builds the packed result value that reflects the specified SDK error.
     */
    public static ArrayList<String> errorResultFor (Error error)
    {
        // Uses the error's localized description, so receivers get text in the device language.
        return errorResult (error.getCode(), error.getLocalizedDescription());
    }
    
    /** Builds the packed result value that reflects the specified error map entry.
     */
    private static ArrayList<String> errorResultForMap (ErrorMap error)
    {
        // Same layout as errorResultFor, built from an ErrorMap entry such as NETWORK_UNAVAILABLE.
        return errorResult (error.getCode(), error.getLocalizedDescription());
    }
}
