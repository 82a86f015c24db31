/*
 * Rebuilds the activity's toolbars from a JSON layout given to updateInterface: top burger, module
 * icon, header and nav items, bottom burger and nav items, plus HID and NFC badges. Menu items
 * load a URL into the one WebView or start a camera photo or barcode scan, first leaving result
 * URL, method and parameter name in MainActivity static fields. Each getInstance call builds a new
 * helper for a context that must be an Activity holding the six view ids. Separately,
 * downloadAndUpdateApk fetches an APK, waits for its completion broadcast, checks its signature
 * against the installed app, then opens the installer.
 */
package com.galteno.aoneappwv1;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesignHelper {
    /**
     * Set to the newest helper on each getInstance call; nothing in this class reads it back, so
     * no instance is reused.
     */
    private static DesignHelper INSTANCE;

    /**
     * Must be an Activity: it is cast for view lookup, for starting the camera for a result, for
     * scanning and for finishing after an update.
     */
    private final Context mContext;

    /**
     * Looked up once per helper; the menu code assumes the layout holds every one of these ids,
     * since a missing one leaves its field null.
     */
    private Toolbar topBurger;
    private Toolbar topModuleIcon;
    private Toolbar topHeaderAndNavItems;
    private WebView webView;
    private Toolbar bottomBurger;
    private Toolbar bottomNavItems;

    /**
     * Always builds a fresh helper, so the views are looked up again against whatever Activity is
     * passed on this call.
     */
    public static DesignHelper getInstance(Context context) throws JSONException, IOException {
        System.out.println("DesignHelper getInstance");
        return INSTANCE = new DesignHelper(context);
    }

    private DesignHelper(Context context) {
        System.out.println("DesignHelper constructor");
        this.mContext = context;

        topBurger = ((Activity) context).findViewById(R.id.topNavBurger);
        topModuleIcon = ((Activity) context).findViewById(R.id.topModuleIcon);
        topHeaderAndNavItems = ((Activity) context).findViewById(R.id.topHeaderAndNavItems);
        webView = ((Activity) context).findViewById(R.id.webView);
        bottomBurger = ((Activity) context).findViewById(R.id.bottomNavBurger);
        bottomNavItems = ((Activity) context).findViewById(R.id.bottomNavItems);
    }

    /**
     * Keys top and bottom are required, as are top.module_icon, top.header, top.nav_items,
     * bottom.burger and bottom.nav_items; a missing one throws and stops the update, though the
     * top burger may already be rebuilt. The order matters: the top nav and bottom nav inflaters
     * clear their menus, so the update item, HID badge and NFC badge are appended only after them.
     */
    public void updateInterface(JSONObject jsonObject) throws JSONException, IOException, PackageManager.NameNotFoundException {
        System.out.println("DesignHelper updateInterface");
        JSONObject topJO = (JSONObject) jsonObject.get("top");
        // Checking isNull as well as has keeps a JSON null from reaching getJSONArray; an absent
        // or null burger empties the top burger menu instead.
        if (topJO.has("burger") && topJO.isNull("burger") == false) {
            JSONArray topBurgerJA = topJO.getJSONArray("burger");
            topBurgerMenuInflater(topBurgerJA);
        } else {
            topBurger.getMenu().clear();
        }
        // All required sections are read before the remaining menus change, so a missing key
        // leaves the module icon, header and nav menus as they were.
        JSONObject topModuleIconJO = (JSONObject) topJO.get("module_icon");

        JSONObject topHeaderJO = (JSONObject) topJO.get("header");
        JSONArray topNavItemsJA = topJO.getJSONArray("nav_items");

        JSONObject bottomJO = (JSONObject) jsonObject.get("bottom");
        JSONArray bottomBurgerJA = bottomJO.getJSONArray("burger");
        JSONArray bottomNavItemsJA = bottomJO.getJSONArray("nav_items");

        topModuleIconInflater(topModuleIconJO);
        topHeaderInflater(topHeaderJO);
        topHeaderMenuNavItemsInflater(topNavItemsJA);
        // Runs after the top nav items are rebuilt, since that step clears the very menu this item
        // is added to.
        if (jsonObject.has("aoneappwv_current")) {
            setTopHeaderAndNavItemsCurrentVersionInflater(jsonObject.getString("aoneappwv_current"));
        }

        bottomBurgerMenuInflater(bottomBurgerJA);
        bottomMenuNavItemsInflater(bottomNavItemsJA);

        // Null is still passed on so the HID badge can appear in grey when no hid_device section
        // is sent.
        JSONObject hidDeviceJO = null;
        if (jsonObject.has("hid_device")) {
            hidDeviceJO = (JSONObject) jsonObject.get("hid_device");
        }
        bottomMenuNavItemsHidInflater(hidDeviceJO);
        // Only the key's presence is checked for the badge; it lands last in the bottom menu,
        // after the nav items and the HID badge.
        if (jsonObject.has("nfc")) {
            bottomMenuNavItemsNfcInflater();
        }

        // The nfc value must be an object. Keys it lacks leave the earlier MainActivity values in
        // place, unlike the camera fields, which are reset to null.
        if (jsonObject.has("nfc") == true) {
            JSONObject nfcJO = (JSONObject) jsonObject.get("nfc");
            if (nfcJO.has("result_url") == true) {
                MainActivity.nfcResultUrl = nfcJO.getString("result_url");
            }
            if (nfcJO.has("method") == true) {
                MainActivity.nfcResultMethod = nfcJO.getString("method");
            }
            if (nfcJO.has("param_name") == true) {
                MainActivity.nfcResultParamName = nfcJO.getString("param_name");
            }
        } else {
            System.out.println("no nfc");
        }
    }

    /**
     * The title is a SpannableString so the label shows green; no click listener is attached, so
     * tapping it does nothing here.
     */
    private void bottomMenuNavItemsNfcInflater() {
        Menu menu = bottomNavItems.getMenu();
        SpannableString s = new SpannableString("NFC");
        s.setSpan(new ForegroundColorSpan(Color.GREEN), 0, s.length(), 0);
        MenuItem nfcMenuItem  = menu.add("");
        nfcMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        nfcMenuItem.setTitle(s);
    }

    /**
     * Title and subtitle are both required; a missing subtitle throws after the title has already
     * been applied.
     */
    private void topHeaderInflater(JSONObject topHeaderJO) throws JSONException {
        System.out.println("DesignHelper topHeaderInflater");
        System.out.println("DesignHelper topHeaderInflater topHeaderJO title:" + topHeaderJO.getString("title"));
        topHeaderAndNavItems.setTitle(topHeaderJO.getString("title"));
        topHeaderAndNavItems.setSubtitle(topHeaderJO.getString("subtitle"));
    }

    /**
     * Relies on the module icon toolbar's menu already holding an item at index 0. The icon is
     * fetched synchronously; a null result falls back to the title M and the bundled module icon.
     * homepage_url is read only when tapped, so a missing key just prints a stack trace at that
     * point.
     */
    private void topModuleIconInflater(JSONObject topModuleIconJO) throws JSONException, IOException {
        MenuItem menuItem = topModuleIcon.getMenu().getItem(0);
        String icon_url = topModuleIconJO.getString("icon_url");
        System.out.println("icon_url: " + icon_url);
        Drawable icon = drawableFromUrl(icon_url);
        if (icon == null) {
            menuItem.setTitle("M");
            menuItem.setIcon(R.drawable.icon_module);
        } else {
            menuItem.setTitle(topModuleIconJO.getString("title"));
            menuItem.setIcon(icon);
        }
        menuItem.setOnMenuItemClickListener(clickedItem -> {
            try {
                switchPage(topModuleIconJO.getString("homepage_url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    /**
     * Every exception, from a malformed URL to a failed read, is caught and turned into null,
     * which the caller treats as no icon.
     */
    private Drawable drawableFromUrl(String sUrl) throws IOException {
        try {
            System.out.println("sUrl: " + sUrl);
            URL url = new URL(sUrl);

            System.out.println("url: " + url.toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            int contentLenght = connection.getContentLength();
            Drawable drawable = null;
            // -1 is an unknown length, as with a chunked reply.
            if (contentLenght != 0) {
                // getInputStream throws for HTTP error statuses such as 404, which lands in the
                // catch and returns null.
                InputStream input = connection.getInputStream();
                Bitmap imgBitmap = BitmapFactory.decodeStream(input);
                drawable = new BitmapDrawable(imgBitmap);
                System.out.println("drawableFromUrl TRY");
            }
            return drawable;
        } catch (Exception e) {
            System.out.println("drawableFromUrl Exception: " + e.getCause());
            return null;
        }
    }

    /**
     * Copies optional hid_device keys into MainActivity statics. keycode_enter_ignore falls back
     * to false when absent, while method, param_name and result_url keep their earlier values. The
     * badge is green only when result_url is present, so an object with result_url gives green,
     * while an empty object or null gives grey. It is added only when MainActivity.hidStatus is
     * true, and is appended without clearing, so it relies on the bottom nav menu having been
     * cleared just before.
     */
    private void bottomMenuNavItemsHidInflater(JSONObject jo) throws JSONException {
        Menu menu = bottomNavItems.getMenu();
        int color = Color.GRAY;
        if (jo != null) {
            if (jo.has("result_url") == true) {
                color = Color.GREEN;
            }
            if (jo.has("method") == true) {
                MainActivity.hidDeviceMethod = jo.getString("method");
            }
            if (jo.has("keycode_enter_ignore") == true) {
                MainActivity.hidDeviceKeyCodeEnterIgnore = jo.getBoolean("keycode_enter_ignore");
            } else {
                MainActivity.hidDeviceKeyCodeEnterIgnore = false;
            }
            if (jo.has("param_name") == true) {
                MainActivity.hidDeviceParamName = jo.getString("param_name");
            }
            if (jo.has("result_url") == true) {
                MainActivity.hidDeviceResultUrl = jo.getString("result_url");
            }
        }
        if (MainActivity.hidStatus == true) {
            SpannableString s = new SpannableString("HID");
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
            MenuItem hidMenuItem  = menu.add("");
            hidMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            hidMenuItem.setTitle(s);
        }
    }

    /**
     * Clears and refills the bottom nav menu; every entry needs a title, and an icon URL, when
     * given, is fetched synchronously. A tap checks onclick_camera_photo first, then
     * onclick_camera_barcode, then loads homepage_url or else result_url, so an entry with both
     * camera flags true takes a photo. Each listener captures its own entry object and reads it at
     * tap time.
     */
    private void bottomMenuNavItemsInflater(JSONArray ja) throws JSONException {
        Menu menu = bottomNavItems.getMenu();
        menu.clear();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            MenuItem item = menu.add(jsonObject.getString("title"));
            if (jsonObject.has("icon") == true){
                item.setIcon(loadIconFromUrl(jsonObject.getString("icon")));
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(clickedItem -> {
                try {
                    if (jsonObject.has("onclick_camera_photo") && jsonObject.getBoolean("onclick_camera_photo") == true) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera statics are written before launching; keys the entry lacks
                        // are reset to null so values from an earlier tapped entry don't carry
                        // over.
                        if (jsonObject.has("result_url")) {
                            MainActivity.cameraResultUrl = jsonObject.getString("result_url");
                        } else {
                            MainActivity.cameraResultUrl = null;
                        }
                        if (jsonObject.has("param_name")) {
                            MainActivity.cameraParamName = jsonObject.getString("param_name");
                        } else {
                            MainActivity.cameraParamName = null;
                        }
                        if (jsonObject.has("method")) {
                            MainActivity.cameraResultMethod = jsonObject.getString("method");
                        } else {
                            MainActivity.cameraResultMethod = null;
                        }
                        ((Activity) mContext).startActivityForResult(cameraIntent, MainActivity.PHOTO_REQUEST_CODE);
                    } else if (jsonObject.has("onclick_camera_barcode") && jsonObject.getBoolean("onclick_camera_barcode") == true) {
                        if (jsonObject.has("result_url")) {
                            MainActivity.cameraResultUrl = jsonObject.getString("result_url");
                        } else {
                            MainActivity.cameraResultUrl = null;
                        }
                        if (jsonObject.has("param_name")) {
                            MainActivity.cameraParamName = jsonObject.getString("param_name");
                        } else {
                            MainActivity.cameraParamName = null;
                        }
                        if (jsonObject.has("method")) {
                            MainActivity.cameraResultMethod = jsonObject.getString("method");
                        } else {
                            MainActivity.cameraResultMethod = null;
                        }
                        // The scan result comes back to the Activity through onActivityResult;
                        // orientation is left unlocked and no barcode image is saved.
                        IntentIntegrator integrator = new IntentIntegrator((Activity) mContext);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        integrator.setPrompt("Наведите камеру на штрихкод");
                        integrator.setCameraId(0); // Use a specific camera of the device
                        integrator.setBeepEnabled(true);
                        integrator.setBarcodeImageEnabled(false);
                        integrator.setOrientationLocked(false);
                        integrator.setCaptureActivity(CaptureActivityPortrait.class);
                        integrator.initiateScan();
                    } else {
                        // Plain navigation entries; with neither URL key, getString throws, the
                        // trace is printed and nothing loads.
                        if (jsonObject.has("homepage_url")) {
                            switchPage(jsonObject.getString("homepage_url"));
                        } else {
                            switchPage(jsonObject.getString("result_url"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            });
        }
    }

    /**
     * Only an HTTP 200 reply is decoded; any other status is logged, and an IOException, a
     * malformed URL included, is printed, both giving null, so the item is left without an icon.
     */
    private Drawable loadIconFromUrl(String url){
        try {
            URL iconURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) iconURL.openConnection();
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                return new BitmapDrawable(Resources.getSystem(), bitmap);
            } else {
                System.out.println(url + " connection.getResponseCode(): " + connection.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears and refills the top nav menu, each entry loading its homepage_url when tapped. It
     * then appends one NFC status item: a red one that opens a fixed info page when the device has
     * no adapter, a yellow one that opens settings when NFC is present but off, and nothing when
     * NFC is on.
     */
    private void topHeaderMenuNavItemsInflater(JSONArray ja) throws JSONException {
        Menu menu = topHeaderAndNavItems.getMenu();
        menu.clear();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            MenuItem item = menu.add(jsonObject.getString("title"));
            item.setOnMenuItemClickListener(clickedItem -> {
                try {
                    switchPage(jsonObject.getString("homepage_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            });
        }
        NfcManager manager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter == null) {
            MenuItem nfcMenuItem  = menu.add("NFC is not available");
            nfcMenuItem.setIcon(R.drawable.nfc_red);
            nfcMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            nfcMenuItem.setOnMenuItemClickListener(clickedItem -> {
                webView.loadUrl("https://erp.vendor.example/aoneappwv/nfc-not-available");
                return true;
            });
        } else {
            if (!adapter.isEnabled()) {
                MenuItem nfcMenuItem  = menu.add("NFC is available, NFC is not enabled");
                nfcMenuItem.setIcon(R.drawable.nfc_yellow);
                nfcMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                nfcMenuItem.setOnMenuItemClickListener(clickedItem -> {
                    // ACTION_NFC_SETTINGS exists only from API 16, so older systems get the
                    // general wireless settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        mContext.startActivity(intent);
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Any difference in versionName, not only a newer one, adds the update item: installed 1.2
     * against 1.3 shows it, 1.3 against 1.3 does not. A tap loads the update page with the
     * installed version as a query parameter.
     */
    private void setTopHeaderAndNavItemsCurrentVersionInflater(String currentVersion) throws PackageManager.NameNotFoundException {
        System.out.println("currentVersion: " + currentVersion);
        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        System.out.println("pInfo.versionName: " + pInfo.versionName);
        if (!pInfo.versionName.equals(currentVersion)) {
            MenuItem menuItem = topHeaderAndNavItems.getMenu().add("Обновить");
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(clickedItem -> {
                webView.loadUrl("https://erp.vendor.example/aoneappwv_currentversion?userCurrentVersion=" + pInfo.versionName);
                return true;
            });
        }
    }

    /**
     * SHOW_AS_ACTION_NEVER keeps every bottom burger entry in the overflow menu rather than on the
     * bar.
     */
    private void bottomBurgerMenuInflater(JSONArray ja) throws JSONException {
        Menu menu = bottomBurger.getMenu();
        menu.clear();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            MenuItem item = menu.add(jsonObject.getString("title"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setOnMenuItemClickListener(clickedItem -> {
                try {
                    switchPage(jsonObject.getString("homepage_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            });
        }
    }

    /**
     * Adds an item titled with the primary language code, for example RU. A tap maps ru to en, and
     * en or us to ru, then sets the default locale and applies the configuration to the Activity.
     * The compared code is captured when the item is built, so every tap starts from that original
     * language; getLocales needs API 24.
     */
    private void langSwitcher(Menu menu) {
        Locale primaryLocale = mContext.getResources().getConfiguration().getLocales().get(0);
        String locale = primaryLocale.getLanguage();
        MenuItem langItem = menu.add(locale.toUpperCase(Locale.ROOT));
        langItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        langItem.setOnMenuItemClickListener(clickedItem -> {
            System.out.println("langItem locale: " + locale);
            String l = "";
            if (locale.equals("ru")) {
                l = "en";
            } else if (locale.equals("en")) {
                l = "ru";
            } else if (locale.equals("us")) {
                l = "ru";
            }
            final Locale newLocale = new Locale(l);
            Locale.setDefault(newLocale);
            final Configuration config = mContext.getResources().getConfiguration();
            config.setLocale(newLocale);
            final Activity activity = unwrap(mContext);
            activity.applyOverrideConfiguration(config);
            langItem.setTitle(l.toUpperCase(Locale.ROOT));
            return true;
        });
    }

    /**
     * Walks down ContextWrapper base contexts until it reaches an Activity; a chain ending at a
     * non-Activity makes the final cast throw ClassCastException.
     */
    private static Activity unwrap(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity)context;
    }

    /**
     * Same pattern as the bottom burger: clear, then one item per entry that loads its
     * homepage_url when tapped.
     */
    private void topBurgerMenuInflater(JSONArray ja) throws JSONException {
        Menu menu = topBurger.getMenu();
        menu.clear();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            MenuItem item = menu.add(jsonObject.getString("title"));
            item.setOnMenuItemClickListener(clickedItem -> {
                try {
                    switchPage(jsonObject.getString("homepage_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            });
        }
    }

    /**
     * Menu entries built from the JSON navigate through here into the single WebView.
     */
    private void switchPage(String url) {
        webView.loadUrl(url);
    }

    /**
     * currentVersion is used only in the notification text. Any failure while setting up is
     * printed and nothing more happens.
     */
    public void downloadAndUpdateApk(String currentVersion) {
        try {
            final File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/AOneApp-app-debug.apk");
            // Removing a leftover file keeps the finished download at the same path the completion
            // receiver later passes on.
            if (file.exists()) {
                file.delete();
            }
            final DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            final Uri downloadUri = Uri.parse("https://erp.vendor.example/maoneappwv/app-debug.apk");
            final DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "AOneApp-app-debug.apk")
                    .setTitle("AOneAppWv")
                    .setDescription("Версия " + currentVersion)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long downloadID = dm.enqueue(request);
            System.out.println("downloadID: " + downloadID);
            // ACTION_DOWNLOAD_COMPLETE fires for every download, so the id is compared; on a match
            // the receiver unregisters itself, so the install runs once.
            BroadcastReceiver onDownloadComplete = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    System.out.println("408 id: " + id);
                    if (downloadID == id) {
                        mContext.unregisterReceiver(this);
                        updateInstallAPK(file);
                    }
                }
            };
            mContext.registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the archive parses, carries signatures, has this app's package name, and its
     * signer set equals the installed one. Sets ignore order and duplicates, but an extra or
     * missing signer fails: installed A against archive A and B gives false.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A signature mismatch is logged and nothing is installed. Otherwise the system installer is
     * opened in a new task and the Activity is finished.
     */
    private void updateInstallAPK(File apkFile) {
        if (!isSignedLikeThisApp(apkFile)) {
            System.out.println("updateInstallAPK signature mismatch: " + apkFile.getAbsolutePath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri = Uri.fromFile(apkFile);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }
}
