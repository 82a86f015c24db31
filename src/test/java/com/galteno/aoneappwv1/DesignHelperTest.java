/*
 * Checks DesignHelper's self-update: the APK download goes to a fixed address and into a file in
 * Downloads, and once the download completes the installer opens only if the downloaded archive is
 * signed like the installed app. Robolectric shadows stand in for the download manager, the
 * package manager and broadcast delivery.
 */
package com.galteno.aoneappwv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DesignHelperTest {
    @Test
    public void theUpdateIsDownloadedAndOfferedOnlyWhenSignedLikeTheApp() throws Exception {
        MainActivity activity = MainActivityTest.start();
        DesignHelper.getInstance(activity).downloadAndUpdateApk("1.25");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request is queued per call; its URI and destination path are checked next.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://erp.vendor.example/maoneappwv/app-debug.apk", shadowOf(request).getUri().toString());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AOneApp-app-debug.apk");
        assertEquals(apk.getAbsolutePath(), shadowOf(request).getDestination().getPath());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The installed app and the archive get different signatures here, so completing the
        // download must neither start an activity nor finish this one.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {new Signature("0c0d")};
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        Intent completed = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        activity.sendBroadcast(completed);
        // Idling the main looper delivers the completion broadcast to its receiver before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Each download completes once: the next try downloads again.
        archive.signatures = new Signature[] {new Signature("0a0b")};
        // The shadow numbers requests from 0, so this second download has id 1 and the broadcast
        // must carry that id to be matched.
        DesignHelper.getInstance(activity).downloadAndUpdateApk("1.25");
        activity.sendBroadcast(completed.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        // With matching signatures, an install intent for the downloaded file, with the
        // package-archive MIME type, is started and the activity finishes.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertTrue(activity.isFinishing());
    }
}
