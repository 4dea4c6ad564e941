package com.obtetra.archerytrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheManifestWithItsPageAndBridge() throws Exception {
        AppFixture app = new AppFixture();
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertNotNull(app.bridge);
        try (InputStream page = app.activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Native.appReady()"));
        }
    }

    @Test
    public void notificationFollowsTheChosenLanguage() {
        SensorService service = new AppFixture().start("fr");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Écoute des capteurs active",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void exportedBackupOpensThroughTheProvider() throws Exception {
        AppFixture app = new AppFixture();
        app.bridge.export("{\"storage\":{\"k\":\"v\"}}");
        assertTrue(AppFixture.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null));
        assertEquals(1, app.downloads.names.size());
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.archerytrace.share/backup.json", shared.toString());
        try (InputStream in = app.activity.getContentResolver().openInputStream(shared)) {
            assertEquals("{\"storage\":{\"k\":\"v\"}}",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
