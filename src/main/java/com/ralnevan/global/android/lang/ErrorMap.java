/*
 * Lists the SDK's error conditions, each with a numeric code and an English fallback description;
 * no two entries share a code. Error copies the code and description from an entry. Both Error and
 * the enum resolve their user-facing text through localizedDescription, which builds a resource
 * name from the code. Changing a code therefore changes which string resource it finds and which
 * code the web screens report.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.RalnevanResource;

/**
 * The SDK's own errors, each with a code. The localized text of a code is the string resource
 * {@code ralnevan_error_<code>}. Web screens report errors by these codes (for example 20003 for
 * parameters that cannot be encoded, 100005 for a page that failed its first load).
 */
@PublicAPI
public enum ErrorMap {
    BAD_REQUEST(400, "Bad request."),
    UNAUTHORIZED(401, "Unauthorized."),
    UNKNOWN_ERROR(10001, "An unknown error occurred."),
    NETWORK_UNAVAILABLE(10002, "The network is unavailable."),
    RALNEVAN_NOT_INITIALIZED(10003, "Ralnevan is not initialized."),
    INVALID_CONFIGURATION(10004, "The configuration is invalid."),
    USER_CANCELLED(10005, "Cancelled by the user."),
    NO_AUTH_TOKEN(10006, "There is no authorization token."),
    MISSING_DATA(20001, "Required data is missing."),
    PARSE_ERROR(20002, "The data could not be parsed."),
    INVALID_DATA(20003, "The data is invalid."),
    SERVER_UNEXPECTED_RESPONSE(20004, "The server gave an unexpected response."),
    FACEBOOK_ERROR(30001, "Facebook reported an error."),
    FACEBOOK_CANCEL(30002, "The Facebook operation was cancelled."),
    FACEBOOK_INVALID_SESSION(30003, "The Facebook session is invalid."),
    FACEBOOK_OPERATION_IN_PROGRESS(30004, "A Facebook operation is already in progress."),
    COMMON_APIINVALID_SESSION(40001, "The session is invalid."),
    COMMON_APIMETHOD_INVALID_ARGUMENT(40002, "An argument to the method is invalid."),
    BANK_ERROR_PURCHASE_FAIL(50001, "The purchase failed."),
    BANK_ERROR_CREDIT_FAIL(50002, "The credit failed."),
    GAME_NOT_OPENED_IN_MARKET(60001, "The game could not be opened in the market."),
    LOGINREG_REGISTRATION_CANCELLED(70001, "The registration was cancelled."),
    NO_ACTIVE_CAMPAIGNS(80001, "There are no active campaigns."),
    UI_ACTIVITY_ALREADY_SHOWING(100001, "A Ralnevan screen is already showing."),
    UNABLE_TO_LOAD_EXPERIENCE(100002, "The screen could not be loaded."),
    INVALID_URL_RESPONSE(100003, "The page's address gave an invalid response."),
    NO_PINGBACK_FROM_DOCUMENT(100004, "The page did not report that it was ready."),
    RECEIVED_ERROR_DURING_LOAD(100005, "An error occurred while loading the page."),
    CONSOLE_ERROR_ON_LOAD(100006, "The page reported an error while loading.");

    private final int code;
    private final String description;

    ErrorMap(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Uses the same lookup as Error.getLocalizedDescription, so an entry and an Error built from
     * it give the same text.
     */
    public String getLocalizedDescription() {
        return localizedDescription(this.code, this.description);
    }

    /**
     * The string resource {@code ralnevan_error_<code>}, or the given description when there is none.
     */
    static String localizedDescription(int code, String description) {
        // An id of 0 is taken to mean there is no such resource. For example, NETWORK_UNAVAILABLE
        // looks up ralnevan_error_10002 and, if that resource is absent, falls back to "The
        // network is unavailable.".
        int id = RalnevanResource.getStringId("ralnevan_error_" + code);
        return id != 0 ? RalnevanResource.getString(id) : description;
    }
}
