package com.garriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {
    @Test
    public void launcherStartsGameInstaller() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameInstaller.class.getName(), launch.getComponent().getClassName());
        GameInstaller activity = Robolectric.buildActivity(GameInstaller.class, launch).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
