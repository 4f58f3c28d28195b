// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
// current activity and, in place of Unity's scripts, prints each message and keeps it for a test.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Messages sent to Unity, oldest first: {gameObject, method, message}. */
    public static final BlockingQueue<String[]> sentMessages = new LinkedBlockingQueue<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        sentMessages.add(new String[] { gameObject, method, message });
    }
}
