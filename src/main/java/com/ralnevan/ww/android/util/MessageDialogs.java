package com.ralnevan.ww.android.util;

/** The message alert of {@link AlertHelper} under the name the activity bases call. */
public class MessageDialogs extends AlertHelper {
}
