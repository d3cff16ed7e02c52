/*
 * Exposes a React Native module whose one method, callable from JavaScript, stops the background
 * audio service when the video view closes, if that service is running.
 */
package com.telrorix.video;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.alletec.doris.ext.audioonly.AudioService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNDReactNativeDiceVideoModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  public RNDReactNativeDiceVideoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  @NonNull
  public String getName() {
    // JavaScript finds this module under this exact string, so changing it breaks the lookup on
    // the JS side.
    return "RNDReactNativeDiceVideo";
  }

  @ReactMethod
  public void onVideoViewClosed() {
    if (RNDicePlayerView.isAudioServiceRunning(reactContext)) {
      Intent intent = new Intent(reactContext, AudioService.class);
      reactContext.stopService(intent);
    }
  }
}
