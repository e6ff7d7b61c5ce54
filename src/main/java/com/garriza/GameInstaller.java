/*
 * Static helpers that Unity calls to get broad storage access, pick a storage folder and hand an
 * APK file to the system package installer. requestPermissions either runs its callback at once,
 * when access is already held, or stores the callback and opens the all-files-access settings
 * screen (API R and later) or the runtime permission dialog. The activity's result callbacks then
 * call completeRequest, which clears the pending flag and runs the stored callback. While a
 * request is pending, requestPermissions and installGame both return false.
 */
package com.garriza;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class GameInstaller extends UnityPlayerActivity {
    private static String readExternalStorage = "android.permission.READ_EXTERNAL_STORAGE";
    private static String writeExternalStorage = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int PERMISSION_REQUEST_MANAGE = 542;
    private static final int PERMISSION_REQUEST_LEGACY = 543;
    /**
     * Callback held from requestPermissions until completeRequest runs it.
     */
    private static Runnable onRequestCompleted;
    /**
     * False only between starting a permission request and its completion.
     */
    private static boolean requestCompleted = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this settings request end the pending request.
        if (requestCode == PERMISSION_REQUEST_MANAGE) {
            completeRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_LEGACY) {
            completeRequest();
        }
    }

    private static void showSettings(Activity activity) {
        try {
            Uri packageUri = Uri.parse("package:com.GarriZa.OutofTouch");
            // Tries the per-app settings screen first; if that intent cannot start, the general
            // all-files screen is tried instead.
            activity.startActivityForResult(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", packageUri), PERMISSION_REQUEST_MANAGE);
        } catch (Exception e) {
            // Fall back to the general all-files-access settings screen
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                activity.startActivityForResult(intent, PERMISSION_REQUEST_MANAGE);
            } catch (Exception fallbackException) {
                // If no settings screen can be opened, the request ends now, so later calls are
                // not refused.
                completeRequest();
            }
        }
    }

    private static void requestLegacyPermissions(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        ArrayList<String> arrayList = new ArrayList<>();
        // Only permissions not yet granted are asked for; the caller reaches this only after
        // checkPermissions failed, so at least one is missing.
        if (applicationContext.checkSelfPermission(readExternalStorage) != PERMISSION_GRANTED) {
            arrayList.add(readExternalStorage);
        }
        if (applicationContext.checkSelfPermission(writeExternalStorage) != PERMISSION_GRANTED) {
            arrayList.add(writeExternalStorage);
        }
        activity.requestPermissions(arrayList.toArray(new String[0]), PERMISSION_REQUEST_LEGACY);
    }

    private static void completeRequest() {
        requestCompleted = true;
        // The stored callback is cleared before it runs, so a new request started inside the
        // callback keeps its own callback.
        Runnable runnable = onRequestCompleted;
        onRequestCompleted = null;
        runnable.run();
    }

    /**
     * Returns true only when access was already held and the callback ran synchronously; otherwise
     * the callback runs later via completeRequest.
     */
    public static boolean requestPermissions(Runnable runnable) {
        if (!requestCompleted) {
            return false;
        }
        if (checkPermissions()) {
            runnable.run();
            return true;
        }
        requestCompleted = false;
        onRequestCompleted = runnable;
        // From API R on, access is judged by isExternalStorageManager, which only the settings
        // screen can change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showSettings(UnityPlayer.currentActivity);
            return false;
        }
        requestLegacyPermissions(UnityPlayer.currentActivity);
        return false;
    }

    public static boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        return applicationContext.checkSelfPermission(readExternalStorage) == PERMISSION_GRANTED && applicationContext.checkSelfPermission(writeExternalStorage) == PERMISSION_GRANTED;
    }

    public static String getExternalFilesPath() {
        File file;
        if (checkPermissions()) {
            // With access this is the shared storage root plus Out_of_Touch; without it, the
            // app-specific external files folder.
            file = new File(Environment.getExternalStorageDirectory(), "Out_of_Touch");
        } else {
            file = UnityPlayer.currentActivity.getExternalFilesDir(null);
        }
        return file.getAbsolutePath();
    }

    public static boolean installGame(String path) {
        if (!requestCompleted) {
            return false;
        }
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Rejects paths that are missing, are directories or point to empty files.
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            return false;
        }
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        // FileProvider only maps this file if the authority and a configured path cover it;
        // otherwise getUriForFile throws.
        Uri uriForFile = FileProvider.getUriForFile(applicationContext, "com.garriza.fileprovider", file);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        // Needed because the intent is started from the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI without its own storage access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        applicationContext.startActivity(intent);
        return true;
    }
}
