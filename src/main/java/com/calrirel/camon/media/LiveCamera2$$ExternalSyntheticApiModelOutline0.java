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
public final class LiveCamera2$$ExternalSyntheticApiModelOutline0 {
	/**
	 * Each method makes one call on its argument and returns the result unchanged, so callers
	 * reach these calls through plain static methods.
	 */
	public static PathMotion m(MaterialContainerTransform transform) {
		return transform.getPathMotion();
	}

	public static WindowInsets m(Snackbar.SnackbarLayout layout) {
		return layout.getRootWindowInsets();
	}

	public static AutofillId m(TextInputLayout layout) {
		return layout.getAutofillId();
	}

	public static void m(AppBarLayout layout, ViewOutlineProvider provider) {
		layout.setOutlineProvider(provider);
	}

	public static void m(MaterialToolbar toolbar, boolean blocksFocus) {
		toolbar.setTouchscreenBlocksFocus(blocksFocus);
	}

	public static void m(NavigationBarItemView view, boolean enabled) {
		view.setDefaultFocusHighlightEnabled(enabled);
	}

	public static void m(TextInputLayout layout, ViewStructure structure, int flags) {
		layout.onProvideAutofillStructure(structure, flags);
	}

	/**
	 * Has the same parameter list as the overload above, so it needs a distinct name.
	 */
	public static void m$1(TextInputLayout layout, ViewStructure structure, int flags) {
		layout.onProvideAutofillVirtualStructure(structure, flags);
	}
}
