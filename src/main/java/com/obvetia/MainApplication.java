/*
 * Hosts React Native with OtaPackage as its only package and picks the JavaScript bundle it loads.
 * A null from getJSBundleFile makes the host load its bundled asset instead.
 */
package com.obvetia;

import android.app.Application;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lorvenor.OtaModule;
import com.lorvenor.OtaPackage;
import java.io.File;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          return Collections.singletonList(new OtaPackage());
        }

        @Override
        protected String getJSBundleFile() {
          String path = OtaModule.Companion.init(MainApplication.this);
          // init runs even when nothing was downloaded; a path whose file is missing becomes null,
          // so the asset bundle loads.
          return new File(path).exists() ? path : null;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
