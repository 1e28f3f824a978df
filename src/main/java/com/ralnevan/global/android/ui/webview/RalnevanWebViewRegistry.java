package com.ralnevan.global.android.ui.webview;

import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.RalnevanWebViewArch;

/**
 * The web view arch in front: the one its shard last made active.
 */
public final class RalnevanWebViewRegistry {
    private static RalnevanWebViewArch active = null;

    public static synchronized void setActive(RalnevanWebViewArch arch) {
        active = arch;
    }

    public static synchronized RalnevanWebViewArch getActive() {
        return active;
    }
}
