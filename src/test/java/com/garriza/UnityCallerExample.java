/*
 * Prints a scripted walk-through of a caller using the API: the app starts without all-files
 * access, and requestPermissions gets a callback that copies the APK named by the apk system
 * property into getExternalFilesPath() and calls installGame. The grant is then simulated, and the
 * settings result is delivered.
 */
package com.garriza;

import static android.app.AppOpsManager.*;
import static com.garriza.GameInstaller.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityCallerExample {
    @Test
    public void run() {
        GameInstallerTest.allFilesAccess(MODE_ERRORED);
        GameInstaller activity = GameInstallerTest.startFromLauncher();
        System.out.println("Android: app started, no all-files access");
        System.out.println("Game: requestPermissions " + requestPermissions(() -> {
            // The copy keeps the source file name but sits under getExternalFilesPath().
            File apk = new File(System.getProperty("apk", "")), copy = new File(getExternalFilesPath(), apk.getName());
            System.out.println("Game: checkPermissions " + checkPermissions() + ", getExternalFilesPath " + copy.getParent());
            try {
                copy.getParentFile().mkdirs();
                // Files.copy throws if the copy already exists.
                if (apk.exists()) Files.copy(apk.toPath(), copy.toPath());
            } catch (IOException e) {
                // The callback cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
            System.out.println("Game: installGame(" + copy + ") " + installGame(copy.getPath()));
            var install = shadowOf(activity).getNextStartedActivity();
            System.out.println("Android: " + (install == null ? "no intent started" : "start " + install.getAction() + " " + install.toUri(0)));
        }));
        System.out.println("Person: grants all-files access in settings");
        GameInstallerTest.allFilesAccess(MODE_ALLOWED);
        // The next started activity here is the settings intent from requestPermissions, returned
        // with RESULT_OK after the grant.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), RESULT_OK, null);
    }
}
