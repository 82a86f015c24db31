/*
 * Hosts the ERP web page in a WebView with a JavaScript bridge named "Android", and sends input
 * from four sources back to URLs that the page configuration chooses. The static result fields are
 * filled elsewhere and only read here. onNewIntent takes NFC card ids, onActivityResult takes
 * camera photos and barcode scans, and dispatchKeyEvent collects HID keyboard input up to Enter.
 * Every route ends in sendResult, which hands the value to RequestConnection. NfcAdapterCustom
 * must be told of each resume and pause so that tags reach onNewIntent.
 */
package com.galteno.aoneappwv1;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;

/**
 * The WebView shell: DesignHelper fills the bars from the page and stores here where each result
 * (NFC card, barcode, photo, HID scanner) goes; this activity collects the results and sends them.
 */
public class MainActivity extends Activity {
    /** The request code DesignHelper starts the camera with for a photo. */
    static final int PHOTO_REQUEST_CODE = 992;

    /**
     * Shared with the code that reads the page configuration; a null nfcResultUrl or
     * hidDeviceResultUrl switches that input route off here.
     */
    public static String nfcResultUrl;
    public static String nfcResultMethod;
    public static String nfcResultParamName;
    public static String hidDeviceResultUrl;
    public static String hidDeviceMethod;
    public static String hidDeviceParamName;
    /**
     * When true, the Enter key that ends a scan is consumed in dispatchKeyEvent and never reaches
     * the WebView.
     */
    public static boolean hidDeviceKeyCodeEnterIgnore;
    public static boolean hidStatus;
    /**
     * The camera fields serve both photos and barcode scans in onActivityResult.
     */
    public static String cameraResultUrl;
    public static String cameraParamName;
    public static String cameraResultMethod;

    private WebView webView;
    private NfcAdapterCustom nfcAdapterCustom;
    /**
     * Characters typed since the last Enter; it only grows while hidDeviceResultUrl is set.
     */
    private final StringBuilder hidInput = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DesignHelper fetches icons and RequestConnection posts on the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_main);
        // An HID barcode scanner shows up as a keyboard.
        hidStatus = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The page script and the tests both find the bridge object by the name "Android".
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        nfcAdapterCustom = new NfcAdapterCustom(this);
        webView.loadUrl("https://erp.vendor.example/aoneappwv");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tests show that NFC switched on after start is picked up at the next resume, so this
        // call must stay in onResume.
        nfcAdapterCustom.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapterCustom.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        nfcAdapterCustom.onNewIntent(intent);
        // The card id is read from the intent just handed over; an empty id sends nothing.
        String cardId = nfcAdapterCustom.getNfcCardId();
        if (nfcResultUrl != null && !cardId.isEmpty()) {
            sendResult(nfcResultUrl, nfcResultMethod, nfcResultParamName, cardId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The camera returns a thumbnail under the "data" extra; it is encoded as JPEG at
                // quality 100, then as Base64 without line breaks so it fits one form field.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
                sendResult(cameraResultUrl, cameraResultMethod, cameraParamName,
                        Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            }
            // Returning here keeps a photo result, cancelled or not, away from the barcode parser.
            return;
        }
        // Any other request code goes to the zxing parser; a cancelled scan has null contents and
        // sends nothing.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && scan.getContents() != null) {
            sendResult(cameraResultUrl, cameraResultMethod, cameraParamName, scan.getContents());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (hidDeviceResultUrl != null) {
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            // Both the down and the up event of Enter arrive here. Only the down event sends the
            // buffer, and only if it is non-empty. For example, 4, 2, then Enter sends "42" and
            // clears the buffer.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (down && hidInput.length() > 0) {
                    sendResult(hidDeviceResultUrl, hidDeviceMethod, hidDeviceParamName, hidInput.toString());
                    hidInput.setLength(0);
                }
                // With the ignore flag set, both Enter events are consumed so the page never sees
                // them.
                if (hidDeviceKeyCodeEnterIgnore) {
                    return true;
                }
            } else if (down && event.getUnicodeChar() != 0) {
                hidInput.append((char) event.getUnicodeChar());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * build() sends the request itself; the builder uses the method string to choose between
     * loading a GET URL and posting a form.
     */
    private void sendResult(String url, String method, String paramName, String value) {
        new RequestConnection.Builder(webView, url, method).putParam(paramName, value).build();
    }
}
