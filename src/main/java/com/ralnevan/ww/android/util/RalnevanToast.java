package com.ralnevan.ww.android.util;

/** The toasts of {@link ToastHelper} under the name the bank's message manager calls. */
public class RalnevanToast extends ToastHelper {
}
