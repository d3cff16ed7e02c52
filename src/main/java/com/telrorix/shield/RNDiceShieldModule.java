package com.telrorix.shield;

import android.text.TextUtils;
import android.util.Log;

import com.telrorix.shield.downloads.DownloadProvider;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.VideoQuality;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.events.EventEmitter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RNDiceShieldModule extends ReactContextBaseJavaModule {

  private DownloadProvider downloadProvider;
  private Disposable downloadsObservable;

  /**
   * Constructor
   * @param reactContext react context
   */
  public RNDiceShieldModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // The provider comes from a shared instance, so setup, headers and tokens set through one
    // module instance are seen by every caller of that provider.
    this.downloadProvider = DownloadProviderImpl.getInstance(getReactApplicationContext());
  }

  /***
   * Configure SDK deployment information.
   */
  @ReactMethod
  public void setup(final String api, final String realm, final String key, final String deviceId, final ReadableMap headers) {
    downloadProvider.setup(api, realm, key, deviceId, convertToHashMap(headers));
  }

  /**
   * Clear SDK deployment information.
   */
  @ReactMethod
  public void reset() {
    downloadProvider.reset();
  }

  @ReactMethod
  public void setToken(final String token) {
    // The callback runs when the provider reports that this token has expired; the expired token
    // is passed back so the JavaScript side can tell which one to replace.
    downloadProvider.setToken(token, () -> {
      EventEmitter eventEmitter = new EventEmitter();
      eventEmitter.dispatch(getReactApplicationContext(), "tokenExpired", token);
    });
  }

  /**
   * Configure if initiate downloads only when connected to WiFi network or cellular connection can also be used.
   * @param wiFiOnlyDownloads: TRUE only WiFi FALSE WiFi and cellular connection allowed.
   */
  @ReactMethod
  public void setWiFiOnlyDownloads(final Boolean wiFiOnlyDownloads) {
    downloadProvider.setWiFiOnlyDownloads(wiFiOnlyDownloads);
  }

  /**
   * Set headers using key-value pairs.
   * @param headers: gives you the chance to modify or add headers key-value pairs.
   */
  @ReactMethod
  public void setHeaders(final ReadableMap headers) {
    // Goes to setHeaders, whereas addHeaders below goes to addHeaders; a null map reaches the
    // provider as an empty map in both cases.
    downloadProvider.setHeaders(convertToHashMap(headers));
  }

  /**
   * Add headers using key-value pairs.
   * @param headers: gives you the chance to add headers key-value pairs.
   */
  @ReactMethod
  public void addHeaders(final ReadableMap headers) {
    downloadProvider.addHeaders(convertToHashMap(headers));
  }

  /**
   * Get download by ID.
   * @param assetId: asset ID.
   * @return full AssetData JSON string.
   */
  @ReactMethod
  public void getDownload(final String assetId, Promise promise) {
    // Each query resolves with a JSON string, not a structured object; the JavaScript side has to
    // parse it.
    downloadProvider.getDownload(assetId).subscribe(assetData -> {
      // onSuccess
      promise.resolve(assetData.toJson());
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /**
   * Get list of downloads.
   * @param state downloaded type (downloaded or downloading)
   * @return list of full AssetData JSON strings.
   */
  @ReactMethod
  public void getDownloads(final String state, Promise promise) {
    DownloadState status;
    // Matching is case-insensitive, and any other value, including an empty string, falls back to
    // NOT_DOWNLOADED rather than failing; a null state throws before any query is made.
    switch (state.toUpperCase(Locale.ROOT)) {
      case "DOWNLOADING":
        status = DownloadState.DOWNLOADING;
        break;
      case "DOWNLOADED":
        status = DownloadState.DOWNLOADED;
        break;
      default:
        status = DownloadState.NOT_DOWNLOADED;
    }
    downloadProvider.getDownloads(status).subscribe(assets -> {
      // onSuccess
      WritableArray result = Arguments.createArray();
      // An empty result resolves with an empty array, not an error.
      for (AssetData asset : assets) {
        result.pushString(asset.toJson());
      }
      promise.resolve(result);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /**
   * Get list of all downloads.
   * @return list of full AssetData JSON strings.
   */
  @ReactMethod
  public void getAllDownloads(Promise promise) {
    downloadProvider.getAllDownloads().subscribe(assets -> {
      // onSuccess
      WritableArray result = Arguments.createArray();
      for (AssetData asset : assets) {
        result.pushString(asset.toJson());
      }
      promise.resolve(result);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /**
   * Subscribe to download update notifications
   */
  @ReactMethod
  public void startDownloadsNotifications() {
    // Only one subscription is kept, so repeated calls do not register duplicate listeners or emit
    // each update more than once.
    if (downloadsObservable == null) {
      downloadsObservable = downloadProvider.getDownloadsObservable().subscribe(updateInfo -> {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        EventEmitter eventEmitter = new EventEmitter();
        eventEmitter.dispatch(
          reactApplicationContext,
          "downloadUpdate",
          updateInfo.toJson()
        );
      });
    }
  }

  /**
   * Unsubscribe from download update notifications
   */
  @ReactMethod
  public void stopDownloadsNotifications() {
    if (downloadsObservable != null) {
      downloadsObservable.dispose();
    }
    // Cleared even when nothing was subscribed, so a later startDownloadsNotifications call always
    // creates a fresh subscription.
    downloadsObservable = null;
  }

  /***
   * Add download on device.
   * @param assetId Media unique ID.
   * @param title Media title.
   * @param preferredVideoQuality Capping or limiting video quality when downloaded.
   * @param preferredLanguage Downloading primary audio track language.
   * @param preferredDrmScheme DRM scheme to use to decrypt the media content.
   * @param description Optional SDK field, saved as extra data.
   * @param images Image key-value pairs of the media.
   * @param subtitlesFormat external subtitle format (optional).
   */
  @ReactMethod
  public void addDownload(final String assetId, final String title, final String preferredVideoQuality, final String preferredLanguage, final String preferredDrmScheme, final String description, final ReadableMap images, final String subtitlesFormat, Promise promise) {
    HashMap<String, String> imageMap = convertToHashMap(images);
    try {
      // valueOf is exact and case-sensitive; an unknown or null quality name, like a null language,
      // ends in the catch below, so the promise is rejected and no download is started.
      VideoQuality quality = VideoQuality.valueOf(preferredVideoQuality);
      // The language string is taken as given with no validation; it only has to be a language
      // code the provider can match against track languages.
      Locale locale = new Locale(preferredLanguage);
      downloadProvider.addDownload(assetId, quality, locale, preferredDrmScheme, title, description, imageMap, subtitlesFormat).subscribe(ok -> {
        // onSuccess
        promise.resolve(null);
      }, err -> {
        // onError
        promise.reject(err);
      });
    } catch (IllegalArgumentException | NullPointerException exception) {
      promise.reject(exception);
    }
  }

  /***
   * Update store extra data field.
   * @param assetId Media unique ID.
   * @param data Updated extra data information on optional SDK field.
   */
  @ReactMethod
  public void updateExtraData(final String assetId, final String data, Promise promise) {
    downloadProvider.updateExtraData(assetId, data).subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /**
   * Renew the license of a downloaded asset.
   * @param assetId Media unique ID.
   */
  @ReactMethod
  public void renewLicense(final String assetId, Promise promise) {
    downloadProvider.renewLicense(assetId).subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /**
   * Refresh the expiry date of a downloaded asset.
   * @param assetId Media unique ID.
   */
  @ReactMethod
  public void refreshExpiryDate(final String assetId, Promise promise) {
    downloadProvider.refreshExpiryDate(assetId).subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /***
   * Delete content from device.
   * @param assetId Media unique ID.
   */
  @ReactMethod
  public void removeDownload(final String assetId, Promise promise) {
    downloadProvider.removeDownload(assetId).subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  /***
   * Method to get ActionToken for online playback
   *
   * @param assetId represents the media id
   * @param contentUrl represents the content url
   * @param licensingServerUrl represents the licensing server url
   * @param croToken represents the CRO token
   * @param drmScheme represents the drm scheme
   *
   * @return ActionToken
   */
  @ReactMethod
  public void getOnlineActionToken(final String assetId,
                                    final String contentUrl,
                                    final String licensingServerUrl,
                                    final String croToken,
                                    final String drmScheme,
                                    final Promise promise) {
      // All five values must be non-empty; null and "" are treated alike, and nothing is checked
      // beyond that before the token is built locally without calling the provider.
      if (!TextUtils.isEmpty(assetId) && !TextUtils.isEmpty(contentUrl) && !TextUtils.isEmpty(licensingServerUrl) && !TextUtils.isEmpty(croToken) && !TextUtils.isEmpty(drmScheme)) {
        promise.resolve(new ActionToken(assetId, contentUrl, licensingServerUrl, croToken, drmScheme).toJson());
      } else {
        // Rejects with a generic Throwable, so the JavaScript side sees only the message, not
        // which parameter was empty.
        promise.reject(new Throwable("Parameters cannot be empty"));
      }
  }
  /**
   * Method to get the stored ActionToken of a downloaded asset for offline playback.
   *
   * @param assetId represents the media id
   * @return ActionToken
   */
  @ReactMethod
  public void getOfflineActionToken(final String assetId, Promise promise) {
    downloadProvider.getOfflineActionToken(assetId).subscribe(actionToken -> {
      // onSuccess
      promise.resolve(actionToken.toJson());
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  @ReactMethod
  public void pauseDownload(final String assetId, Promise promise) {
    downloadProvider.pauseDownload(assetId).subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  @ReactMethod
  public void resumeDownload(final String assetId, Promise promise) {
    downloadProvider.resumeDownload(assetId).subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  @ReactMethod
  public void pauseAllDownloads(Promise promise) {
    downloadProvider.pauseAllDownloads().subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  @ReactMethod
  public void resumeAllDownloads(Promise promise) {
    downloadProvider.resumeAllDownloads().subscribe(ok -> {
      // onSuccess
      promise.resolve(null);
    }, err -> {
      // onError
      promise.reject(err);
    });
  }

  @ReactMethod
  public void cancelAllDownloads(Promise promise) {
    // Settles when all are cancelled, also when there is nothing to cancel.
    downloadProvider.cancelAllDownloads().subscribe(ok -> {
    }, err -> {
      // onError
      promise.reject(err);
    }, () -> promise.resolve(null));
  }

  /**
   * Same conversion as convertToHashMap, returned through the Map interface.
   */
  private static Map<String, String> convertToMap(ReadableMap params) {
    return convertToHashMap(params);
  }

  /**
   * Always returns a non-null map: a null ReadableMap gives an empty map, and every value is
   * flattened to its toString() form, so numbers and booleans arrive as text.
   */
  private static HashMap<String, String> convertToHashMap(ReadableMap params) {
    HashMap<String, String> map = new HashMap<>();
    if (params != null) {
      try {
        for (Map.Entry<String, Object> entry : params.toHashMap().entrySet()) {
          // A null value in the incoming map throws here; the catch below logs it and returns only
          // the entries copied before it, so callers can get a partial map rather than an error.
          map.put(entry.getKey(), entry.getValue().toString());
        }
      } catch (Exception exception) {
        Log.e(RNDiceShieldModule.class.getName(), exception.getMessage(), exception);
      }
    }
    return map;
  }

  @Override
  public String getName() {
    // This is the name the module is registered under on the JavaScript side; changing it breaks
    // every caller.
    return "RNDiceShield";
  }
}
