/*
 * Reads stubs/page.json relative to the working directory, so it must be run from the project
 * root. It asserts nothing; it prints one line per bar and the loaded page.
 */
package com.galteno.aoneappwv1;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): MainActivity under Robolectric, given stubs/page.json through the
 * "Android" bridge as the ERP page's script does; prints what the bars show and the WebView's page.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // The whole file is read as UTF-8 and handed to inflate in one piece.
        MainActivityTest.inflate(activity, new String(Files.readAllBytes(Paths.get("stubs/page.json")), StandardCharsets.UTF_8));

        Toolbar header = activity.findViewById(R.id.topHeaderAndNavItems);
        System.out.println("== top burger: " + titles(activity, R.id.topNavBurger));
        System.out.println("== module icon: " + titles(activity, R.id.topModuleIcon));
        System.out.println("== header: " + header.getTitle() + " / " + header.getSubtitle()
                + ", nav items: " + titles(activity, R.id.topHeaderAndNavItems));
        System.out.println("== bottom burger: " + titles(activity, R.id.bottomNavBurger));
        System.out.println("== bottom nav items: " + titles(activity, R.id.bottomNavItems));
        // This is the URL loaded last, the start page unless inflate loaded another.
        System.out.println("== WebView page: " + MainActivityTest.lastUrl(activity));
    }

    /**
     * Joins the menu titles in menu order with commas and marks items that have an icon with
     * [icon]; an empty menu gives [].
     */
    private static String titles(MainActivity activity, int toolbarId) {
        Menu menu = ((Toolbar) activity.findViewById(toolbarId)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle())
                    .append(menu.getItem(i).getIcon() == null ? "" : " [icon]");
        }
        return "[" + titles + "]";
    }
}
