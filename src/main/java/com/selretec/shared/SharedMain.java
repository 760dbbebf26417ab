/*
 * Holds the log tag shared helpers log under; setLogTag replaces it.
 */
package com.selretec.shared;

public class SharedMain {
	public static String mLogTag = "Shared";

	public static String setLogTag (String newTag) {
		mLogTag = newTag;
		return mLogTag;
	}
}
