/*
 * Checks that an Error's localized text is the app string named ralnevan_error_ followed by its
 * code. It also checks that a ServerError keeps the server's code and message, that an Error keeps
 * its code and text across a Parcel, and that the status enums line up by ordinal. setUp hands the
 * application to RalnevanResource before every test, ahead of any lookup of an error's text.
 */
package com.ralnevan.global.android.lang;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.ralnevan.global.android.RalnevanResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest {
    @Before
    public void setUp() {
        RalnevanResource.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void errorTextComesFromTheStringOfItsCode() {
        Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);
        // getIdentifier returns 0 for a missing string and getString(0) then throws, so the test
        // also fails when the resource for the code is missing.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(
                "ralnevan_error_" + error.getCode(), "string", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(RuntimeEnvironment.getApplication().getString(id), error.getLocalizedDescription());
    }

    @Test
    public void serverErrorKeepsTheServersCodeAndFallsBackToItsMessage() {
        // The text comes from the message the server sent, not from an app string for code 117.
        ServerError error = new ServerError(117, "nickname taken");
        assertEquals(117, error.getCode());
        assertEquals("nickname taken", error.getLocalizedDescription());
    }

    @Test
    public void errorCrossesAParcelWithItsCode() {
        Error error = new Error(ErrorMap.INVALID_DATA);
        Parcel parcel = Parcel.obtain();
        error.writeToParcel(parcel, 0);
        // The position must go back to the start before reading, or createFromParcel would begin
        // after the written data.
        parcel.setDataPosition(0);
        Error read = Error.CREATOR.createFromParcel(parcel);
        assertEquals(ErrorMap.INVALID_DATA.getCode(), read.getCode());
        assertEquals(error.getLocalizedDescription(), read.getLocalizedDescription());
    }

    @Test
    public void statusesShareOneOrdinalOrder() {
        // The statuses are compared across enums by ordinal, so cancel and dismiss must sit at the
        // same position, as must the error value of SimpleAPIStatus and of CancelableAPIStatus.
        assertEquals(CancelableAPIStatus.cancel.ordinal(), DismissableAPIStatus.dismiss.ordinal());
        assertEquals(SimpleAPIStatus.error.ordinal(), CancelableAPIStatus.error.ordinal());
    }
}
