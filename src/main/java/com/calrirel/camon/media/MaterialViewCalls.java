/*
 * Each method forwards one call to the given Material component or transition object and returns
 * whatever that call returns, so callers reach these view and transition methods through one
 * class; nothing is stored between calls.
 */
package com.calrirel.camon.media;

import android.transition.PathMotion;
import android.view.ViewOutlineProvider;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.transition.platform.MaterialContainerTransform;

/*
 * Static wrappers around view and transition API calls.
 */
public final class MaterialViewCalls {
	public static PathMotion getPathMotion(MaterialContainerTransform transform) {
		return transform.getPathMotion();
	}

	/**
	 * Returns the insets exactly as the snackbar layout reports them for its root window.
	 */
	public static WindowInsets getRootWindowInsets(Snackbar.SnackbarLayout layout) {
		return layout.getRootWindowInsets();
	}

	public static AutofillId getAutofillId(TextInputLayout layout) {
		return layout.getAutofillId();
	}

	public static void setOutlineProvider(AppBarLayout layout, ViewOutlineProvider provider) {
		layout.setOutlineProvider(provider);
	}

	public static void setTouchscreenBlocksFocus(MaterialToolbar toolbar, boolean blocksFocus) {
		toolbar.setTouchscreenBlocksFocus(blocksFocus);
	}

	public static void setDefaultFocusHighlightEnabled(NavigationBarItemView view, boolean enabled) {
		view.setDefaultFocusHighlightEnabled(enabled);
	}

	/**
	 * The structure and flags reach the layout's own autofill handling unchanged.
	 */
	public static void onProvideAutofillStructure(TextInputLayout layout, ViewStructure structure, int flags) {
		layout.onProvideAutofillStructure(structure, flags);
	}

	/**
	 * Virtual-structure counterpart of the method above, with the same pass-through of arguments.
	 */
	public static void onProvideAutofillVirtualStructure(TextInputLayout layout, ViewStructure structure, int flags) {
		layout.onProvideAutofillVirtualStructure(structure, flags);
	}
}
