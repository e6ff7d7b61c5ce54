// Stand-in for the Unity engine's player, which hosts this plug-in; the engine is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
