/*
 * Test helper that starts BackendStandIn and SubscriptionStandIn, then launches MainActivity
 * through the package's launcher intent and waits for its first backend calls. It finds views by a
 * fragment of their text or hint with a depth-first walk from the decor view. Its waits go through
 * its own AppHost, so services started from this screen are tracked there.
 */
package com.elteren.threexuivpn;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteren.threexuivpn.standin.AppHost;
import com.elteren.threexuivpn.standin.BackendStandIn;
import com.elteren.threexuivpn.standin.SubscriptionStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens MainActivity as the launcher does, with the stand-ins up, and finds its views by text.
 */
final class Screen {
    /**
     * Each Screen owns a separate AppHost, so services started through one Screen are not seen by
     * another.
     */
    final AppHost host = new AppHost();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Screen() throws Exception {
        // The servers come up before the activity, so its first calls already reach them.
        BackendStandIn.start();
        SubscriptionStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the activity through create, start and resume, as a real launch would.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Lets the screen's first backend calls finish.
        host.runUntil(5000L, () -> !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("backend")));
    }

    /** The first view whose text or hint contains part, or null. */
    TextView find(String part) {
        return find(activity.getWindow().getDecorView(), part);
    }

    TextView view(String part) {
        TextView view = find(part);
        assertNotNull("no view with «" + part + "»", view);
        return view;
    }

    void click(String part) {
        view(part).performClick();
    }

    boolean shows(String part) {
        return find(part) != null;
    }

    void type(String hint, String text) {
        view(hint).setText(text);
    }

    /**
     * Polls for up to 10 s through the host, which also keeps the looper and services running
     * while it waits.
     */
    boolean waitFor(String part) throws Exception {
        return host.runUntil(10000L, () -> shows(part));
    }

    private static TextView find(View view, String part) {
        // Text and hint are joined with "|" so a fragment matches either. A null hint becomes the
        // word "null" in this joined string. Children are searched in order, so the first match
        // wins.
        if (view instanceof TextView && (((TextView) view).getText() + "|" + ((TextView) view).getHint()).contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
