package com.obtetra.archerytrace;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that native code pushes to the page, since Robolectric runs no JavaScript. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** The last pushed script that starts with the prefix, or null. */
    public static String last(String prefix) {
        synchronized (scripts) {
            for (int i = scripts.size() - 1; i >= 0; i--)
                if (scripts.get(i).startsWith(prefix)) return scripts.get(i);
        }
        return null;
    }
}
