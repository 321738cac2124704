/*
 * Integer result codes: zero means success, and each negative value marks one kind of failure.
 */
package com.miui.sdk.datausage;

public class Constants {
	public static final int RETURN_CODE_OK = 0;
	public static final int RETURN_CODE_ERROR = -1;
	public static final int RETURN_CODE_ERROR_LIB_NOT_FOUND = -2;
	public static final int RETURN_CODE_ERROR_INVANLID_PACKAGENAME = -10;
}
