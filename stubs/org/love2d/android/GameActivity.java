/*
 * Stand-in for the LÖVE engine's GameActivity, which runs the game: here a plain Activity, so that
 * the plug-ins have the game's activity and its lifecycle.
 */
package org.love2d.android;

import android.app.Activity;

public class GameActivity extends Activity {
}
