/*
 * Stand-in for the game engine's player activity, which no registry serves: a plain activity that
 * the launcher starts in place of the game.
 */
package com.google.firebase;

import android.app.Activity;

public class MessagingUnityPlayerActivity extends Activity {
}
