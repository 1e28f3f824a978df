package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The paging details of a result page, as the list handlers of IRalnevanHttpResponseHandler
 * receive them.
 */
@PublicAPI
public class PageOptionsResult {
}
