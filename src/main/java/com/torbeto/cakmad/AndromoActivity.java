/*
 * Every screen extends this class and steers it through small overridable hooks. onCreate sets the
 * layout, then installs the toolbar. A press on the Up arrow is answered by resolving the parent
 * class from getParentClassNamesArray(). The hook defaults keep the toolbar on and Up off.
 */
package com.torbeto.cakmad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lets the screen set its layout through setContentView(), installs
 * the layout's toolbar as the action bar, and offers Up navigation when a parent screen exists.
 * Once the screen's views exist (onPostCreate) it hands the toolbar theme's colours to
 * onToolbarSwatchReady. The analytics hooks only return values; nothing is sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent, named in its getParentClassNamesArray(), is a class of this
	 * app. The answer is worked out once and then kept.
	 */
	public static class ParentChecker {
		/**
		 * Null until the first isReachable call. After that the cached answer is returned, even if
		 * the names array would now give another result.
		 */
		private Boolean reachable;

		public ParentChecker() {
		}

		/**
		 * styleName is the screen's navigation style; every style here goes Up the same way.
		 */
		public boolean isReachable(Activity activity, String styleName) {
			if (reachable == null) {
				// The cast requires an AndromoActivity; any other Activity throws
				// ClassCastException.
				reachable = findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
			}

			return reachable;
		}

		/**
		 * The first name that loads as a class, tried as given and then inside this package, or null.
		 */
		static Class<?> findParentClass(String[] classNames) {
			if (classNames != null) {
				for (String name : classNames) {
					if (name == null || name.length() == 0) {
						continue;
					}

					try {
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						try {
							// For the name Main, Class.forName("Main") fails and
							// com.torbeto.cakmad.Main is tried next; a fully qualified name loads
							// on the first try.
							return Class.forName(AndromoActivity.class.getPackage().getName() + "." + name);
						} catch (ClassNotFoundException e2) {
							// Not in this package either; try the next name.
						}
					}
				}
			}

			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NetworkUtils.init(this);

		// Must run before the toolbar lookup below, because findViewById only finds views once the
		// subclass has set its layout.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);

				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// With the base isParentReachable() this is always false, so the arrow appears
					// only on screens that override it.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * The screen's onCreate has run by now, so its views (the inflated control bar among them) exist.
	 * The background is the toolbar theme's colorPrimary, the icon colour its primary text colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Context toolbarContext = this;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// A zero id leaves the activity itself as the context the colours are read from.
		if (themeId != 0) {
			toolbarContext = ThemeUtils.getThemeContext(this, themeId);
		}

		onToolbarSwatchReady(ThemeUtils.resolveAttrColor(toolbarContext, R.attr.colorPrimary),
		                     ThemeUtils.getPrimaryTextColor(toolbarContext));
	}

	/**
	 * Sets the screen's layout; it must hold a Toolbar with id toolbar when isToolbarEnabled().
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			// Without an action bar, because the toolbar is disabled or missing from the layout,
			// the window title is set instead.
			setTitle(titleResId);
		}
	}

	/**
	 * Called with the toolbar's background and icon colours; -1 means none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text null.
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Class names of the screens Up may lead to, first existing one wins.
	 */
	public String[] getParentClassNamesArray() {
		// An empty array makes findParentClass return null, so a press on Up falls through to
		// super.
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Ads that may load late load here; the screens add their own ad container.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The screen has inflated its own items; showDrawer asks for a navigation drawer item, which
	 * these screens never have. True shows the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDrawer) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Resolved again on every press rather than through ParentChecker's cached answer;
			// when no name loads, the press goes to super.
			Class<?> parent = ParentChecker.findParentClass(getParentClassNamesArray());
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP closes the screens above an existing parent in the task, and finish()
				// removes this screen so Back does not return to it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
