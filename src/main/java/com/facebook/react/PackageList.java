/*
 * Lists the React Native packages the host loads: a new mutable list holding the main package and
 * the widget package, built afresh on each call.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.telrorix.widget.UpcomingWidgetPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's autolinked React Native packages.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.asList(
      new MainReactPackage(),
      new UpcomingWidgetPackage()
    ));
  }
}
