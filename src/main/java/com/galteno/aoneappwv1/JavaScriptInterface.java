/*
 * Bridge that page JavaScript calls with a JSON layout string; inflate moves onto the UI thread,
 * parses it, builds a new DesignHelper for the stored context and applies the layout. Parse and
 * update errors are printed and swallowed, so the page gets no result.
 */
package com.galteno.aoneappwv1;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    public Context mContext;
    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    /**
     * Bridge calls arrive on a WebView background thread, so view work is posted with
     * runOnUiThread, which needs an Activity context.
     */
    @JavascriptInterface
    public void inflate(String jsonX) {
        System.out.println("JavaScriptInterface inflate");
        ((Activity) mContext).runOnUiThread(() -> {
            try {
                final JSONObject jsonObject = new JSONObject(jsonX);
                System.out.println("jsonXx: " + jsonX);
                DesignHelper designHelper = DesignHelper.getInstance(mContext);
                designHelper.updateInterface(jsonObject);
            } catch (JSONException | IOException | PackageManager.NameNotFoundException e) {
                System.out.println("JavascriptInterface ERROR CATCH");
                e.printStackTrace();
            }
            System.out.println("jsonXxz: " + jsonX);
        });
    }
}
