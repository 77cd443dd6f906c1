// Stand-in for the Unity engine's player view, which draws the game and runs its scripts.
// Here it is an empty FrameLayout: it draws nothing and runs no scripts; UnitySendMessage logs what the scripts would get.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }

    public Bundle getSettings() { return new Bundle(); }

    public void pause() {}

    public void resume() {}

    public void quit() {}

    public void configurationChanged(Configuration newConfig) {}

    public void windowFocusChanged(boolean hasFocus) {}

    public boolean injectEvent(InputEvent event) { return true; }
}
