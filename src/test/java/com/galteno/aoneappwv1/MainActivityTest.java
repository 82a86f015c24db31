/*
 * Runs MainActivity under Robolectric and feeds page JSON straight to the bridge's inflate, then
 * checks which titles land in which toolbar and which URL a click loads. The static helpers here
 * are shared by ResultsTest, DesignHelperTest and RunApp, so a change to them changes those tests
 * too. The scenarios cover the start page, filling the bars, the update offer and the NFC status
 * item.
 */
package com.galteno.aoneappwv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A page configuration as the ERP page hands it to Android.inflate; its icon URL answers nothing. */
    static String page(String extra) {
        // The JSON uses single quotes and unquoted keys. extra is inserted before the closing
        // brace so a test can add top-level keys such as nfc or aoneappwv_current. ResultsTest
        // replaces the literal RESULT with a local server's address.
        return "{top: {burger: [{title: 'Home', homepage_url: 'http://erp/home'}],"
                + " module_icon: {title: 'Stock', icon_url: 'http://127.0.0.1:1/icon.png', homepage_url: 'http://erp/module'},"
                + " header: {title: 'Warehouse', subtitle: 'Receiving'},"
                + " nav_items: [{title: 'Orders', homepage_url: 'http://erp/orders'}]},"
                + " bottom: {burger: [{title: 'Profile', homepage_url: 'http://erp/profile'}],"
                + " nav_items: [{title: 'Report', result_url: 'http://erp/report'},"
                + " {title: 'Barcode', onclick_camera_barcode: true, result_url: 'http://erp/barcode', param_name: 'code', method: 'get'},"
                + " {title: 'Photo', onclick_camera_photo: true, result_url: 'RESULT', param_name: 'photo', method: 'post'}]}"
                + extra + "}";
    }

    static MainActivity start() {
        // setup runs create, start and resume, so the first loadUrl and the NFC resume handling
        // have already happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void inflate(MainActivity activity, String json) {
        // inflate is called on the bridge object directly on the test thread, without any page
        // script.
        WebView webView = activity.findViewById(R.id.webView);
        ((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).inflate(json);
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    static MenuItem item(MainActivity activity, int toolbarId, String title) {
        Menu menu = ((Toolbar) activity.findViewById(toolbarId)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles must match in full and the first match wins; a null return lets tests assert
            // that an item is missing.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * invoke runs the item's click handling as a tap would, including any loadUrl or started
     * intent.
     */
    static void click(MenuItem item) {
        ((MenuItemImpl) item).invoke();
    }

    @Test
    public void startLoadsTheErpHomePageWithTheBridge() {
        MainActivity activity = start();
        assertEquals("https://erp.vendor.example/aoneappwv", lastUrl(activity));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("Android") instanceof JavaScriptInterface);
    }

    @Test
    public void pageJsonFillsTheBarsAndItemsLoadTheirPages() {
        MainActivity activity = start();
        inflate(activity, page(""));
        Toolbar header = activity.findViewById(R.id.topHeaderAndNavItems);
        assertEquals("Warehouse", header.getTitle().toString());
        assertEquals("Receiving", header.getSubtitle().toString());
        MenuItem module = ((Toolbar) activity.findViewById(R.id.topModuleIcon)).getMenu().getItem(0);
        // With the icon URL yielding nothing, the module item's title is M rather than the
        // configured Stock.
        assertEquals("M", module.getTitle().toString());
        click(module);
        assertEquals("http://erp/module", lastUrl(activity));
        click(item(activity, R.id.topHeaderAndNavItems, "Orders"));
        assertEquals("http://erp/orders", lastUrl(activity));
        click(item(activity, R.id.topNavBurger, "Home"));
        assertEquals("http://erp/home", lastUrl(activity));
        click(item(activity, R.id.bottomNavBurger, "Profile"));
        assertEquals("http://erp/profile", lastUrl(activity));
        click(item(activity, R.id.bottomNavItems, "Report"));
        assertEquals("http://erp/report", lastUrl(activity));

        // Only the top burger holds 'Home', so this removes just that key; inflating again must
        // clear the old menu rather than keep Home.
        inflate(activity, page("").replace("burger: [{title: 'Home', homepage_url: 'http://erp/home'}],", ""));
        assertEquals(0, ((Toolbar) activity.findViewById(R.id.topNavBurger)).getMenu().size());
    }

    @Test
    public void aDifferentCurrentVersionOffersTheUpdatePage() {
        MainActivity activity = start();
        // The update URL shows the app reports 1.24; an equal current version adds no update item,
        // a different one adds it.
        inflate(activity, page(", aoneappwv_current: '1.24'"));
        assertNull(item(activity, R.id.topHeaderAndNavItems, "Обновить"));
        inflate(activity, page(", aoneappwv_current: '1.25'"));
        click(item(activity, R.id.topHeaderAndNavItems, "Обновить"));
        assertEquals("https://erp.vendor.example/aoneappwv_currentversion?userCurrentVersion=1.24", lastUrl(activity));
    }

    @Test
    public void withoutNfcTheTopBarSaysSoAndLinksItsPage() {
        MainActivity activity = start();
        inflate(activity, page(""));
        // Robolectric reports no NFC feature by default, so the header carries a status item that
        // links to its page.
        click(item(activity, R.id.topHeaderAndNavItems, "NFC is not available"));
        assertEquals("https://erp.vendor.example/aoneappwv/nfc-not-available", lastUrl(activity));
    }

    @Test
    public void nfcOffLinksItsSettingsAndNfcOnShowsNoStatus() {
        // With the feature present but the adapter off, the item opens the system NFC settings;
        // once enabled, inflating again leaves only Orders in the header.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity activity = start();
        inflate(activity, page(""));
        click(item(activity, R.id.topHeaderAndNavItems, "NFC is available, NFC is not enabled"));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ((ShadowNfcAdapter) shadowOf(NfcAdapter.getDefaultAdapter(activity))).setEnabled(true);
        inflate(activity, page(""));
        assertEquals(1, ((Toolbar) activity.findViewById(R.id.topHeaderAndNavItems)).getMenu().size());
    }
}
