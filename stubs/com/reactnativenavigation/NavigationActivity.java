// Stand-in for react-native-navigation's NavigationActivity (not served): the activity that hosts
// React Native. It starts the application's React instance and passes it the activity's lifecycle;
// the screens JavaScript would lay out are not here.
package com.reactnativenavigation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

/**
 * Back presses are not passed to React Native here, unlike react-native-navigation's activity.
 */
public class NavigationActivity extends AppCompatActivity {
    private ReactInstanceManager reactInstanceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        reactInstanceManager.createReactContextInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactInstanceManager.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactInstanceManager.onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactInstanceManager.onHostDestroy(this);
    }
}
