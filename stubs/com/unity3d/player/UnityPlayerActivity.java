// Stand-in for Unity's UnityPlayerActivity (an engine, not had here): an empty activity, so that
// the app's Unity deep link has an activity to start.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
