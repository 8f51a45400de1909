/*
 * Resolves the app's display name: a given string resource when its id is nonzero, otherwise the
 * package manager's label for the application.
 */
package com.torbeto.cakmad;

import android.content.Context;

/**
 * The app's name as the share text uses it.
 */
public final class AppNames {

	private AppNames() {
	}

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	public static int getDefaultNameId(Context context) {
		// A zero here sends getAppName down the package manager path.
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string with the given id; without one, the label the package manager shows.
	 */
	public static String getAppName(Context context, int nameId) {
		if (nameId != 0) {
			return context.getString(nameId);
		}

		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
