package com.ralnevan.ww.android.social.ui;

/**
 * The picker's "current game" tab: the user's friends, as the base tab loads and checks them.
 */
public class USFriendPickerCurrentGameActivity extends USFriendPickerBaseActivity {
}
