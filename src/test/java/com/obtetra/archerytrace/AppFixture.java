/*
 * Starts the app under Robolectric the way a device would for the page. It clears static state
 * left by earlier tests, grants the Bluetooth and notification permissions, registers
 * DownloadsStandIn as the "media" provider, sets up MainActivity, and finds its WebView and the
 * interface named Native. Tests call bridge methods in the page's place and then build the
 * SensorService that the activity started. idle and await run the work posted to the main looper.
 */
package com.obtetra.archerytrace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DownloadsStandIn;

/** Test helper: starts the app as the page does and clears the process-wide singletons. */
final class AppFixture {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final MainActivity.Bridge bridge;
    final DownloadsStandIn downloads;

    AppFixture() {
        // reset runs first so the activity built below finds no service, inbox, archive, debug
        // stream or vote store left over from an earlier test.
        reset();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        downloads = Robolectric.setupContentProvider(DownloadsStandIn.class, "media");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Native");
        // The WebView runs no page here, so the fixture calls onPageFinished itself, passing the
        // URL the activity loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** Sets the language and signals appReady, then creates the service the activity started. */
    SensorService start(String language) {
        bridge.setLanguage(language);
        bridge.appReady();
        // idle runs what appReady posted, so the service start is already recorded when
        // startService reads it from the activity.
        idle();
        return startService();
    }

    /** Creates the service that the activity started. */
    SensorService startService() {
        return Robolectric.buildService(SensorService.class,
                shadowOf(activity).getNextStartedService()).create().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // A thousand rounds with a 10 ms sleep give the ten seconds. The condition is checked
        // after each idle, so work posted during the sleep has run before each check.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    static void reset() {
        SensorService.instance = null;
        SensorService.ui = null;
        SensorService.statusText = "";
        // These fields are cleared through reflection. A missing or renamed field throws
        // IllegalStateException, so a stale singleton fails the fixture instead of leaking into
        // the next test.
        for (String[] field : new String[][]{{"SensorService", "inbox"},
                {"SessionArchive", "instance"}, {"DebugStream", "shared"}, {"AbVotes", "shared"}}) {
            try {
                Field f = Class.forName("com.obtetra.archerytrace." + field[0])
                        .getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
