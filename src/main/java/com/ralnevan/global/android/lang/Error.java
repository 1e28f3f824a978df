/*
 * An exception that carries an SDK error code and its description. It is built either from an
 * ErrorMap entry or, by subclasses such as ServerError, from a raw code. It crosses intents as a
 * Parcel holding the code and then the description. Its localized text is looked up by code
 * through ErrorMap, so an Error rebuilt from a Parcel still resolves the same string resource.
 */
package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An SDK error: a code with its description, passed to callbacks and across intents.
 */
@PublicAPI
public class Error extends Exception implements Parcelable {
    private final int code;
    private final String description;

    public Error(ErrorMap errorMap) {
        this(errorMap, null);
    }

    public Error(ErrorMap errorMap, Throwable cause) {
        this(errorMap.getCode(), errorMap.getDescription(), cause);
    }

    /**
     * Protected so that subclasses can pass codes that are not in ErrorMap. The description also
     * becomes the exception message.
     */
    protected Error(int code, String description, Throwable cause) {
        super(description, cause);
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
     * The text of string resource {@code ralnevan_error_<code>}, or the description when there is none.
     */
    public String getLocalizedDescription() {
        return ErrorMap.localizedDescription(this.code, this.description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, int then string, must match the reads in createFromParcel, or the code
        // and text would be read wrongly.
        dest.writeInt(this.code);
        dest.writeString(this.description);
    }

    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
        public Error createFromParcel(Parcel in) {
            // The cause is not written to the Parcel, so an Error recreated here always has no
            // cause.
            return new Error(in.readInt(), in.readString(), null);
        }

        public Error[] newArray(int size) {
            return new Error[size];
        }
    };
}
