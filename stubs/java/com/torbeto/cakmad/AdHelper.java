package com.torbeto.cakmad;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's content-ad loader (no ad SDK is available here). The screens call
 * it to fill their contentAdLayout container; this stand-in loads nothing, so the container stays
 * empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Would load a content ad into the container; leaves it empty.
	 */
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Would reset the loader's state before ads load again; there is none.
	 */
	public static void refresh() {
	}
}
