/*
 * Robolectric tests that launch GameInstaller through the package's own launch intent, then drive
 * its static checkPermissions, requestPermissions and installGame calls while faking the
 * manage-external-storage app op or the SDK level. The tests check the activities started on the
 * launched instance through its shadow.
 */
package com.garriza;

import static android.Manifest.permission.*;
import static android.app.AppOpsManager.*;
import static com.garriza.GameInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {
    /**
     * JUnit makes a new test-class instance for each test, so this initializer gives every test a
     * freshly launched activity before its body runs.
     */
    private final GameInstaller activity = startFromLauncher();

    static GameInstaller startFromLauncher() {
        // Registers an external storage directory with the shadow environment before launch, so
        // paths under external storage are available in the test.
        ShadowEnvironment.addExternalDir("storage");
        Application app = RuntimeEnvironment.getApplication();
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry does not resolve to GameInstaller.
        assertEquals(GameInstaller.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(GameInstaller.class, launch).setup().get();
    }

    /**
     * Mode is an AppOpsManager mode such as MODE_ERRORED or MODE_ALLOWED, applied to this app's
     * uid and package.
     */
    static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Writes a zero-filled file of the given size, so apk(0) is empty and apk(1) is not; each call
     * overwrites the same path and creates missing parent folders.
     */
    private static String apk(int bytes) throws Exception {
        Path apk = Path.of(getExternalFilesPath(), "game.apk");
        Files.createDirectories(apk.getParent());
        return Files.write(apk, new byte[bytes]).toString();
    }

    @Test
    public void launcherStartsGameInstaller() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void requestPermissionsOpensAllFilesAccessSettings() throws Exception {
        allFilesAccess(MODE_ERRORED);
        int[] runs = {0};
        // The short-circuit forces both calls to return false while access is denied.
        assertFalse(checkPermissions() || requestPermissions(() -> runs[0]++));
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("package:com.GarriZa.OutofTouch#Intent;action=android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION;end", settings.intent.toUri(0));
        shadowOf(activity).clearNextStartedActivities();
        // A second request while access is still denied must not open settings again, and
        // installGame must not start anything either.
        assertFalse(requestPermissions(() -> runs[0]++) || installGame(apk(1)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        allFilesAccess(MODE_ALLOWED);
        // Only the result code 0 is delivered; the app op was switched to allowed just before.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertTrue(checkPermissions() && requestPermissions(() -> runs[0]++));
        // Two callback runs in total are expected from the three requests made in this test.
        assertEquals(2, runs[0]);
    }

    @Test
    public void requestPermissionsBelowAndroid11AsksForReadAndWrite() {
        // SDK 29 is below Android 11, so the runtime read and write permission request is expected
        // instead of the settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        boolean[] ran = {false};
        assertFalse(checkPermissions() || requestPermissions(() -> ran[0] = true));
        var request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Both results are 0, which is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertTrue(ran[0] && checkPermissions());
    }

    @Test
    public void installGameViewsANonEmptyApkFromEitherDownloadFolder() throws Exception {
        // A null path, a missing file and an empty file must each be rejected.
        assertFalse(installGame(null) || installGame(apk(0) + ".none") || installGame(apk(0)));
        for (int mode : new int[] {MODE_ERRORED, MODE_ALLOWED}) {
            allFilesAccess(mode);
            assertTrue(installGame(apk(1)));
            var install = shadowOf(activity).getNextStartedActivity();
            // The URI root depends on the mode: external/Out_of_Touch/ with all-files access,
            // external_files/ without it. Flags 0x10000001 are FLAG_ACTIVITY_NEW_TASK (0x10000000)
            // plus FLAG_GRANT_READ_URI_PERMISSION (0x1).
            assertEquals("android.intent.action.VIEW content://com.garriza.fileprovider/" + (mode == MODE_ALLOWED ? "external/Out_of_Touch/" : "external_files/")
                    + "game.apk#Intent;type=application/vnd.android.package-archive;launchFlags=0x10000001;end", install.getAction() + " " + install.toUri(0));
        }
    }
}
