package com.ralnevan.global.android.social.common;

/**
 * Base of the social API implementations that register themselves with their facades.
 */
public abstract class SocialServiceBase {
}
