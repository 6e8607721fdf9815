// Stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerActivity).
// The Unity player is not available here: this is a plain Activity so that the game's
// MainActivity and the SDK it carries can run under Robolectric.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
