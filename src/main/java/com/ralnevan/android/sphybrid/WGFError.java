package com.ralnevan.android.sphybrid;

import jp.obtarel.platform.PlatformError;

/**
 * An error reported to the game page: a numeric code and a description. Built either from a code
 * and message of the game side, or from a platform error, whose code and description it takes.
 */
public class WGFError {
	private int code;
	private String description;

	public WGFError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * The code and description are taken at construction; later changes to the platform error are
	 * not seen.
	 */
	public WGFError(PlatformError platformError) {
		this(platformError.getCode(), platformError.getDescription());
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
