/*
 * Tests the activity and its bridge the way the page uses them. The areas covered are: the loaded
 * asset page, notification text in the chosen language, export, restore and picture sharing
 * through the content provider, boot starting the service only once a language is saved,
 * revision-checked session writes, and the camera and gallery paths of the file chooser. Each test
 * builds a fresh AppFixture. Scripts pushed to the page are read from RecordingWebView.
 */
package com.obtetra.archerytrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void startsFromTheManifestWithItsPageAndBridge() throws Exception {
        AppFixture app = new AppFixture();
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertNotNull(app.bridge);
        try (InputStream page = app.activity.getAssets().open("index.html")) {
            // The shipped page must call Native.appReady(), the call the tests make on its behalf.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Native.appReady()"));
        }
    }

    @Test
    public void notificationFollowsTheChosenLanguage() {
        // start saves French and brings the service up, so its foreground notification uses the
        // French string resource.
        SensorService service = new AppFixture().start("fr");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Écoute des capteurs active",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void exportedBackupOpensThroughTheProvider() throws Exception {
        AppFixture app = new AppFixture();
        app.bridge.export("{\"storage\":{\"k\":\"v\"}}");
        // Export finishes asynchronously. The chooser appearing means the file has reached the
        // downloads provider, which is then checked to hold one name.
        assertTrue(AppFixture.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null));
        assertEquals(1, app.downloads.names.size());
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and the stream URI is on that inner
        // intent.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.archerytrace.share/backup.json", shared.toString());
        // Reading the URI back through the resolver checks that the provider serves the exported
        // text byte for byte.
        try (InputStream in = app.activity.getContentResolver().openInputStream(shared)) {
            assertEquals("{\"storage\":{\"k\":\"v\"}}",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void bootStartsTheServiceOnceTheLanguageIsChosen() {
        Application application = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(application.getPackageName());
        application.sendBroadcast(boot);
        AppFixture.idle();
        // With no language saved, the boot broadcast starts no service.
        assertNull(shadowOf(application).getNextStartedService());
        AppLanguage.save(application, "es");
        application.sendBroadcast(boot);
        AppFixture.idle();
        // After es is saved, the same broadcast starts SensorService.
        assertEquals(SensorService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sessionsAreWrittenOnlyAtTheRevisionThePageRead() throws Exception {
        AppFixture app = new AppFixture();
        app.start("es");
        // sessionRevision is the revision the page has read. A write made at that revision returns
        // an empty error string.
        long revision = app.bridge.sessionRevision();
        assertEquals("", app.bridge.saveSession("{\"id\":5,\"shots\":[],\"notes\":\"viento\"}", revision));
        assertTrue(app.bridge.readSession(5).contains("\"notes\":\"viento\""));
        // The first save moved the revision on, so a second save at the old revision is refused
        // with the Spanish retry message.
        assertEquals("La sesión se ha actualizado. Inténtalo de nuevo.",
                app.bridge.saveSession("{\"id\":5,\"shots\":[]}", revision));
        // Each later write reads the current revision first, so both succeed. Afterwards the list
        // holds only session 7.
        assertEquals("", app.bridge.deleteSession(5, app.bridge.sessionRevision()));
        assertEquals("", app.bridge.saveSessions("[{\"id\":7,\"shots\":[]}]", app.bridge.sessionRevision()));
        // readSessions returns the sessions as a JSON string under value, so that string is parsed
        // a second time.
        JSONArray all = new JSONArray(new JSONObject(app.bridge.readSessions()).getString("value"));
        assertEquals(1, all.length());
        assertEquals(7, all.getJSONObject(0).getInt("id"));
    }

    @Test
    public void restorePassesThePickedBackupToThePage() throws Exception {
        AppFixture app = new AppFixture();
        File picked = new File(app.activity.getFilesDir(), "picked.json");
        Files.writeString(picked.toPath(), "{\"storage\":{}}");
        app.bridge.restore();
        AppFixture.idle();
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Returning the picked file as the OPEN_DOCUMENT result makes the activity read it and
        // pass its text to restoreBackup as a string literal. That is why the quotes appear
        // escaped in the expected script.
        shadowOf(app.activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(AppFixture.await(() -> RecordingWebView.scripts.contains("restoreBackup(\"{\\\"storage\\\":{}}\")")));
    }

    @Test
    public void aPictureIsSharedThroughTheProvider() throws Exception {
        AppFixture app = new AppFixture();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The picture arrives as a base64 data URL. The provider must serve the decoded bytes,
        // which are compared exactly below.
        app.bridge.sharePng("data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        AppFixture.idle();
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        try (InputStream in = app.activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    /**
     * Builds file chooser parameters for an image request in MODE_OPEN. The capture flag decides
     * between the camera path and the gallery path below. The other members return null.
     */
    static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void photoInputsAttachFromTheCameraOrTheGallery() {
        AppFixture app = new AppFixture();
        WebChromeClient client = shadowOf(app.webView).getWebChromeClient();
        Uri[][] attached = new Uri[1][];
        // With the camera permission granted, a capture request goes straight to
        // ACTION_IMAGE_CAPTURE.
        shadowOf(app.activity).grantPermissions(Manifest.permission.CAMERA);
        client.onShowFileChooser(app.webView, uris -> attached[0] = uris, chooser(true));
        Intent camera = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data. The attached URI is the provider file the activity
        // set as the capture target.
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("content://com.example.archerytrace.share/camera.jpg", attached[0][0].toString());
        // Without capture, the picked content URI is passed to the page unchanged.
        client.onShowFileChooser(app.webView, uris -> attached[0] = uris, chooser(false));
        Intent gallery = shadowOf(app.activity).getNextStartedActivity();
        Uri photo = Uri.parse("content://media/external/images/media/3");
        shadowOf(app.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, attached[0][0]);
    }
}
