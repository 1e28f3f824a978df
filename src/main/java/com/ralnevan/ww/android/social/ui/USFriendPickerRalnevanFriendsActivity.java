package com.ralnevan.ww.android.social.ui;

/**
 * The picker's "friends" tab: the user's friends, as the base tab loads and checks them.
 */
public class USFriendPickerRalnevanFriendsActivity extends USFriendPickerBaseActivity {
}
