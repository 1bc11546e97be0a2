// Stand-in for Unity's player: the Unity engine is not rebuilt here. Its view is an empty,
// focusable frame, and UnitySendMessage logs what the plugin sends to Unity's objects.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs only; Unity invokes the method.
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
