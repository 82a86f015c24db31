/*
 * Follows each input route from end to end. Page configuration passed to inflate sets
 * MainActivity's result fields, then a simulated NFC tag, barcode scan, camera photo or HID key
 * sequence must reach the configured URL. GET results are checked through the WebView's last URL,
 * POST results through a local server from RequestConnectionTest.serve. Cancelled scans and photos
 * must send nothing.
 */
package com.galteno.aoneappwv1;

import static com.galteno.aoneappwv1.MainActivityTest.click;
import static com.galteno.aoneappwv1.MainActivityTest.inflate;
import static com.galteno.aoneappwv1.MainActivityTest.item;
import static com.galteno.aoneappwv1.MainActivityTest.lastUrl;
import static com.galteno.aoneappwv1.MainActivityTest.page;
import static com.galteno.aoneappwv1.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.KeyEvent;

import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    @Test
    public void aTagReadSendsTheCardIdToTheNfcResultUrl() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The controller is kept so the test can drive pause, resume and newIntent itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // NFC is turned on only after the app started: the next resume must still dispatch tags here.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        nfc.setEnabled(true);
        controller.pause().resume();
        // A non-null intent shows that tag dispatch was registered again at that resume.
        assertNotNull(nfc.getIntent());
        inflate(activity, page(", nfc: {result_url: 'http://erp/nfc', method: 'get', param_name: 'card'}"));
        // The nfc key in the page configuration adds an NFC item to the bottom bar.
        assertNotNull(item(activity, R.id.bottomNavItems, "NFC"));

        // A mock tag with an id; the card id that MainActivity derives from it is sent as the GET
        // parameter card.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x0B}, new int[0], new Bundle[0], 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("http://erp/nfc?card=4a1b", lastUrl(activity));
    }

    @Test
    public void aScannedBarcodeIsSentAndACancelledScanIsNot() {
        MainActivity activity = start();
        inflate(activity, page(""));
        click(item(activity, R.id.bottomNavItems, "Barcode"));
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The Barcode item starts CaptureActivityPortrait for a result; building that activity
        // checks that its layout holds the zxing scanner view.
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());
        CaptureActivityPortrait scanner = Robolectric.buildActivity(CaptureActivityPortrait.class, scan.intent).setup().get();
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // After a cancel, the last URL is still the start page, so nothing was loaded.
        assertEquals("https://erp.vendor.example/aoneappwv", lastUrl(activity));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "4600000000001"));
        assertEquals("http://erp/barcode?code=4600000000001", lastUrl(activity));
    }

    @Test
    public void aPhotoIsPostedAsBase64JpegAndACancelledOneIsNot() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = RequestConnectionTest.serve(200, "application/json", "{\"url\": \"http://erp/photo-saved\"}", received);
        try {
            MainActivity activity = start();
            String resultUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo";
            inflate(activity, page("").replace("RESULT", resultUrl));
            click(item(activity, R.id.bottomNavItems, "Photo"));
            IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            // 992 is MainActivity.PHOTO_REQUEST_CODE, which routes the result to the photo branch.
            assertEquals(992, camera.requestCode);

            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
            assertTrue(received.isEmpty());
            // A 4x4 bitmap plays the camera thumbnail.
            Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
            assertEquals("http://erp/photo-saved", lastUrl(activity));
            // Prefixing ? lets Uri parse the form body as a query string; the decoded bytes must
            // begin with FF D8, the JPEG start-of-image marker.
            byte[] jpeg = Base64.decode(Uri.parse("?" + received.get(0)).getQueryParameter("photo"), Base64.NO_WRAP);
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void hidScannerInputUpToEnterIsSentAndThatEnterIsKeptFromThePage() {
        // The qwerty qualifier gives the device a keyboard, so hidStatus is true and the HID item
        // title is coloured green.
        RuntimeEnvironment.setQualifiers("+qwerty");
        MainActivity activity = start();
        inflate(activity, page(", hid_device: {result_url: 'http://erp/hid', method: 'get', param_name: 'code', keycode_enter_ignore: true}"));
        CharSequence hid = item(activity, R.id.bottomNavItems, "HID").getTitle();
        assertEquals(Color.GREEN, ((Spanned) hid).getSpans(0, hid.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // A key that goes on to the page is not consumed here; the ignored Enter is.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2}) {
            // Digit key-downs are buffered but still passed on, so they are not consumed.
            assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        // Enter is consumed because keycode_enter_ignore is set, and it sends the buffered "42".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("http://erp/hid?code=42", lastUrl(activity));
    }
}
