package com.calrirel.camon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calrirel.camon.services.StreamService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * What the platform does for the app on this host: it creates the service the screens bind, and
 * it shows the screens (here as the text they hold).
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Creates the stream service and hands its binder to every later bindService, as the
     * platform does when a screen binds it.
     */
    public static ServiceController<StreamService> startService(Application app) {
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                controller.get().onBind(new Intent(app, StreamService.class)));
        HostCamera.idleBackground();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (and the clock). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs what a GLSurfaceView's GL thread runs once its surface exists; this host has no GL
     * thread, so the view never calls its renderer by itself.
     */
    public static void createGlSurface(GLSurfaceView view) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
    }

    /** The shown dialog, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts the screen shows, top to bottom, and those of a dialog over it. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("  [dialog]");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Visible views, but not those of the pages a pager holds beside the screen. */
    private static void collect(View view, StringBuilder text) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        if (view.getVisibility() != View.VISIBLE || location[0] >= screenWidth || location[0] + view.getWidth() <= 0)
            return;
        if (view instanceof CompoundButton)
            text.append(((CompoundButton) view).isChecked() ? "  (x)" : "  ( )");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("  [").append(((TextView) view).getText().toString().replace('\n', '|')).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}
