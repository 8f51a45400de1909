/*
 * Every colour lookup goes through themeColor, which reads one attribute from the context's theme
 * and then recycles the TypedArray. getThemeContext wraps a context in a given theme so those
 * lookups can be made against another theme, such as a toolbar theme found with getAttrResourceId.
 */
package com.torbeto.cakmad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme: the toolbar theme a screen's theme
 * names, and that theme's text colours for the control bar.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour the attribute holds (the default colour of a colour list), or 0 when it is unset.
	 */
	public static int resolveAttrColor(Context context, int attrResId) {
		return themeColor(context, attrResId, 0);
	}

	/**
	 * The theme resource the attribute refers to, or 0 when it is unset.
	 */
	public static int getAttrResourceId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so attribute references are followed to the final value; resourceId
		// is 0 when that value is plain data such as a literal colour rather than a resource.
		if (context.getTheme().resolveAttribute(attrResId, value, true)) {
			return value.resourceId;
		}

		return 0;
	}

	public static Context getThemeContext(Context context, int themeResId) {
		// Returns a new wrapper on each call, with themeResId applied over the base context's
		// theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour: icons and texts drawn on the toolbar colour.
	 */
	public static int getPrimaryTextColor(Context themedContext) {
		return themeColor(themedContext, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, the dimmer tone for controls that are off; fallbackColor
	 * when the theme has none.
	 */
	public static int getSecondaryTextColor(Context themedContext, int fallbackColor) {
		return themeColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int themeColor(Context context, int attrResId, int fallback) {
		// A one-element attribute array, so the value sits at index 0; recycle runs in finally so
		// the array goes back even when getColor throws, as for an attribute that is not a colour.
		TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
