/*
 * Stand-in (stubs/) for the Unity player's UnityPlayer: the Unity engine is not rebuilt here. It is
 * the plain view the game would draw in, keeps each input event passed on to the game and each
 * message sent to Unity through UnitySendMessage, so that the example prints them and tests read
 * them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	/** Each message as {gameObject, method, message}, in the order sent. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
	/** Each input event that reached the game. */
	public static final List<InputEvent> inputEvents = Collections.synchronizedList(new ArrayList<InputEvent>());

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
		messages.add(new String[] {gameObject, method, message});
	}

	public boolean injectEvent(InputEvent event) {
		inputEvents.add(event);
		return true;
	}
}
