/*
 * Manages offline DASH downloads from start to finish. It asks the backend API for a playback URL
 * and DRM data, checks access, fetches an offline license, starts or stops the download through
 * the base class commands, saves images and subtitles as local files, and records everything in
 * AssetDataManager. Network steps that depend on the token run on a single-threaded scheduler.
 * When the token is invalid or the server answers 401, the pending emitter is parked in a queue,
 * and setToken replays it later or reset fails it. State changes reach the one emitter kept in
 * updatesSubscriber. setup and a non-empty setToken must come before any API-backed call succeeds.
 */
package com.telrorix.shield.downloads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;

import com.telrorix.shield.downloads.dash.DashManifestHelper;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance per process. The download commands, context and capability checks it uses come
 * from AbstractDownloadProvider.
 */
public class DownloadProviderImpl extends AbstractDownloadProvider {

  private static final String TAG = DownloadProviderImpl.class.getSimpleName();

  /**
   * Created by the first getInstance call, which fixes the Context that every later caller shares.
   */
  private static DownloadProvider INSTANCE;

  /**
   * Any context passed after the first call is ignored, because the existing instance is returned
   * as it is.
   */
  public static DownloadProvider getInstance(Context context) {
    // Singleton per application
    if (INSTANCE == null) {
      INSTANCE = new DownloadProviderImpl(context);
    }
    return INSTANCE;
  }

  /**
   * Shared client for backend API calls and for image and subtitle downloads. License requests go
   * through ExoPlayer data sources instead.
   */
  private final OkHttpClient okHttpClient = new OkHttpClient();

  /**
   * Persistent store of AssetData rows. findForId scans all of them on each lookup.
   */
  private final AssetDataManager dataManager;
  /**
   * Data source used by DrmDashDownloadHelper to fetch and parse the DASH manifest before a
   * download or a license renewal.
   */
  private final DataSource.Factory dataSourceFactory;

  /**
   * Ids of adds in progress. It is guarded by synchronizing on the set itself, so the existence
   * check and the reservation in lockDownload happen as one step.
   */
  private final Set<String> addDownloadQueue = new HashSet<>();
  /**
   * Emitters of renewLicense calls that found the token invalid, keyed by asset id. A second
   * request for the same id replaces the first entry, and doFinally removes the entry once the
   * chain ends.
   */
  private final Map<String, LicenseQueueItem> renewLicenseQueue = new ConcurrentHashMap<>();
  /**
   * Parked media-information requests keyed by vodId, replayed by setToken and failed by reset the
   * same way as the license queue.
   */
  private final Map<String, MediaInfoQueueItem> mediaInfoQueue = new ConcurrentHashMap<>();
  /**
   * Tracking calls that failed with 401. They are retried each time setToken receives a non-empty
   * token.
   */
  private final Queue<LogQueueItem> loggingQueue = new ConcurrentLinkedQueue<>();
  /**
   * One worker thread, so access checks, media-information loads and queue replays run one after
   * another in submission order and never overlap.
   */
  private final Scheduler sequentialScheduler = Schedulers.from(Executors.newFixedThreadPool(1));
  /**
   * Used to deliver onTokenExpired on the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Caller-supplied headers added to every API request and to every DRM license request.
   */
  private final Map<String, String> headers = new ArrayMap<>(10);
  /**
   * Session UUID per vod or download id, guarded by synchronizing on the map. reset empties it.
   */
  private final Map<String, String> sessionIDs = new HashMap<>();
  /**
   * Cached, so every call to getDownloadsObservable returns the same Observable.
   */
  private Observable<DownloadUpdateInfo> downloadsObservable;
  /**
   * Emitter of the latest subscriber to downloadsObservable, or null when none is active. Every
   * push site checks for null first.
   */
  private ObservableEmitter<DownloadUpdateInfo> updatesSubscriber;

  private String apiKey;
  private String apiRealm;
  private String apiToken;
  private String apiUrl;
  private String deviceId;
  /**
   * Set true by a non-empty setToken and cleared by fireTokenExpired after a 401. Network helpers
   * read this flag rather than the token's mere presence.
   */
  private boolean isTokenValid;
  private DownloadProvider.Callback tokenOutdatedCallback;

  /**
   * Private so that instances come only from getInstance. The download service is started as soon
   * as the instance exists.
   */
  private DownloadProviderImpl(Context context) {
    super(context);
    dataManager = new AssetDataManager(context);
    dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(null);
    startDownloadService();
  }

  @Override
  public void setup(String apiUrl, String apiRealm, String apiKey, String deviceId, Map<String, String> headers) {
    Log.d(TAG, "Download setup.");
    this.apiUrl = apiUrl;
    this.apiRealm = apiRealm;
    this.apiKey = apiKey;
    this.deviceId = deviceId;
    if (headers != null) {
      setHeaders(headers);
    }
  }

  @Override
  public void reset() {
    setToken(null, null);

    DiceShieldError e = new DiceShieldError("missingAuthToken", "The operation has been canceled.");
    // Running on the sequential scheduler places this after any access check or media load already
    // in flight, so a request parked by one of those is still failed here.
    Observable.just("").observeOn(sequentialScheduler)
        .flatMap(s -> Observable.<QueueItem<?>>fromIterable(renewLicenseQueue.values())
            .concatWith(Observable.fromIterable(mediaInfoQueue.values()))
            .filter(queueItem -> !queueItem.emitter.isDisposed())
            .map(queueItem -> queueItem.emitter)
            .doOnNext(emitter -> emitter.onError(e)))

        .doOnComplete(this::clearSessions)

        .subscribe(
            emitter -> {},
            error -> Log.d(TAG, "Error during queue restore", error));
  }

  @Override
  public void setToken(String newToken, DownloadProvider.Callback callback) {
    boolean tokenValid;
    // Token, callback and flag change together under the same monitor that fireTokenExpired uses,
    // so a 401 for an older token cannot clear the flag of the new one.
    synchronized (this) {
      apiToken = newToken;
      tokenOutdatedCallback = callback;
      // Filter the "empty" token
      tokenValid = !TextUtils.isEmpty(newToken);
      isTokenValid = tokenValid;
    }

    if (tokenValid) {

      // Processing queue
      Observable.just("").observeOn(sequentialScheduler)
          .flatMap(s -> Observable.<QueueItem<?>>fromIterable(renewLicenseQueue.values())
              .concatWith(Observable.fromIterable(mediaInfoQueue.values()))
              .filter(queueItem -> !queueItem.emitter.isDisposed())

              .doOnNext(queueItem -> {
                // Each replay delivers to the original emitter, so the caller's chain resumes as
                // if the first attempt had succeeded. The queue entry stays until that chain's
                // doFinally removes it, and emitters already disposed are skipped.
                if (queueItem instanceof LicenseQueueItem) {
                  final LicenseQueueItem item = (LicenseQueueItem) queueItem;
                  accessCheck(item.assetSpec, item.emitter);
                } else if (queueItem instanceof MediaInfoQueueItem) {
                  final MediaInfoQueueItem item = (MediaInfoQueueItem) queueItem;
                  // The stored session and backend download ids are reused, so a replayed request
                  // matches the one first attempted.
                  loadMediaInformation(item.vodId, item.quality, item.language, item.subtitleFormat, item.sessionId, item.downloadId,
                      item.emitter);
                }
              }))

          .subscribe(
              queueItem -> {},
              error -> Log.d(TAG, "Error during queue restore", error));

      // Tracking retries run as a separate job on the same scheduler, so they start only after the
      // license and media replays above have been issued.
      Observable.just("").observeOn(sequentialScheduler)
          .flatMap(s -> Observable.fromIterable(loggingQueue)
              .flatMap(logQueueItem -> {
                // A queued deletion is dropped from the queue first, then removeDownload repeats
                // the whole removal with a fresh session. If tracking fails with 401 again, that
                // removal queues it anew.
                if (logQueueItem.action == DownloadAction.DELETED) {
                  removeFromLoggingQueue(logQueueItem.downloadId);
                  return removeDownload(logQueueItem.downloadId);
                } else {
                  // A queued DOWNLOADED event is removed only when the retry succeeds. Otherwise
                  // it stays for the next setToken.
                  if (logDownloadRequest(newToken, logQueueItem.downloadId, logQueueItem.sessionId,
                      logQueueItem.action).succeed) {
                    loggingQueue.remove(logQueueItem);
                  }
                  return Observable.just(new Ok());
                }
              }))

          .subscribe(
              ok -> {},
              error -> Log.d(TAG, "Error during logging queue restore", error));
    }
  }

  @Override
  public void setHeaders(Map<String, String> headers) {
    this.headers.clear();
    this.headers.putAll(headers);
  }

  @Override
  public void addHeaders(Map<String, String> headers) {
    this.headers.putAll(headers);
  }

  @Override
  public void setWiFiOnlyDownloads(boolean enabled) {
    setDownloadCapabilities(enabled);
  }

  @Override
  public HttpMediaDrmCallback createHttpMediaDrmCallback(String licenseServerUrl, TransferListener transferListener) {

    final HttpDataSource.Factory httpDataSourceFactory = DlmWrapper.getInstance(context).buildHttpDataSourceFactory(transferListener);

    final HttpMediaDrmCallback httpMediaDrmCallback = new HttpMediaDrmCallback(licenseServerUrl, httpDataSourceFactory);
    if (!headers.isEmpty()) {
      for (String key : headers.keySet()) {
        String header = headers.get(key);
        if (header != null) {
          httpMediaDrmCallback.setKeyRequestProperty(key, header);
        }
      }
    }
    return httpMediaDrmCallback;
  }

  /**
   * deviceId is optional and is checked separately when a request wants it.
   */
  private boolean hasApiParams() {
    return !TextUtils.isEmpty(apiUrl) && !TextUtils.isEmpty(apiRealm) && !TextUtils.isEmpty(apiKey);
  }

  private boolean hasToken() {
    return !TextUtils.isEmpty(apiToken);
  }

  @SuppressLint("DefaultLocale")
  @Override
  void handleDownloadStateUpdate(String downloadId, DownloadState downloadState, Double downloadProgress, Throwable errorCause) {

    try {
      dataManager.updateProgress(downloadId, downloadProgress, downloadState);
    } catch (Exception e) {
      Log.e(TAG, "updateProgress() ", e);
    }

    // Logging download add...
    if (downloadState == DownloadState.DOWNLOADED) {
      final AssetData data = findForId(downloadId);
      if (data != null) {
        // getDownloadId here is the backend id from the media-information response, not the local
        // id. getSession(false) reuses the session created by addDownload, or makes a new one if
        // it was cleared.
        logDownloadAdd(data.getDownloadId(), getSession(downloadId, false));
      }
    }

    if (updatesSubscriber != null) {
      // Only ERROR updates carry a cause.
      if (downloadState == DownloadState.ERROR) {
        updatesSubscriber.onNext(new DownloadUpdateInfo(downloadId, downloadProgress, downloadState, null, errorCause));
      } else {
        updatesSubscriber.onNext(new DownloadUpdateInfo(downloadId, downloadProgress, downloadState));
      }
    }
  }

  @Override
  public Observable<List<AssetData>> getAllDownloads() {
    // getAll runs when this method is called, not on subscription. subscribeOn only moves the
    // emission to the main thread.
    return Observable.just(dataManager.getAll(null, true))
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Observable<AssetData> getDownload(String downloadId) {
    // The lookup is deferred until subscription. An unknown id fails with downloadDoesNotExist.
    return Observable.create((ObservableEmitter<AssetData> emitter) -> {
          final AssetData data = findForId(downloadId);
          if (data != null) {
            emitter.onNext(data);
            emitter.onComplete();
          } else {
            emitter.onError(new DiceShieldError("downloadDoesNotExist", "No download for id = " + downloadId));
          }
        })
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Observable<List<AssetData>> getDownloads(DownloadState downloadState) {
    // Filters on a single state, using the same store query as getAllDownloads.
    return Observable.just(dataManager.getAll(Collections.singletonList(downloadState), true))
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Observable<Ok> addDownload(final String vodId,
      final VideoQuality videoQuality,
      final Locale audioLanguage,
      final String drmScheme,
      final String title,
      final String extraData,
      final Map<String, String> images,
      final String streamSubtitleFormat) {

    // forceCreate gives every add a fresh session that replaces any earlier one for this vodId, so
    // the later DOWNLOADED tracking call uses the same session as the media request.
    final String sessionId = getSession(vodId, true);

    return Observable.just("").observeOn(AndroidSchedulers.mainThread())

        // Checking API params
        .flatMap(s -> Observable.create((ObservableEmitter<Object> emitter) -> {
          // Short-circuit order: capability is checked only when the API parameters pass, and the
          // id is reserved only when both pass.
          if (checkApiParams(emitter) && checkDownloadCapabilities(emitter)) {
            lockDownload(vodId, emitter);
          }
        }))

        // Load media information
        .flatMap(ok -> internalGetMediaInformation(vodId, videoQuality, audioLanguage, streamSubtitleFormat, sessionId, null))

        // Process media information
        .flatMap(info -> {
          ActionToken actionToken = null;
          // Without both a license server and a token there is no action token, and startDownload
          // then starts the download without fetching a license.
          if (!TextUtils.isEmpty(info.licenseServer) && !TextUtils.isEmpty(info.croToken)) {
            actionToken = new ActionToken(info.vodId, info.playbackUrl, info.licenseServer, info.croToken, drmScheme);
          }
          AssetSpec assetSpec = new AssetSpec(info.vodId, info.playbackUrl, title, extraData, images, info.subtitles, actionToken);
          // Passes the backend download id returned by the playerUrlCallback request, which is
          // stored with the row.
          return internalAddDownload(assetSpec, videoQuality, audioLanguage, info.getDownloadId());
        })

        .doFinally(() -> unlockDownload(vodId));
  }

  @Override
  public Observable<Ok> addDownload(final AssetSpec assetSpec) {

    return Observable.just("").observeOn(AndroidSchedulers.mainThread())

        // Checking download capabilities
        .flatMap(s -> Observable.create((ObservableEmitter<Object> emitter) -> {
          if (checkDownloadCapabilities(emitter)) {
            lockDownload(assetSpec.getId(), emitter);
          }
        }))

        .flatMap(ok -> internalAddDownload(assetSpec, null, null, null));
  }

  private Observable<Ok> internalAddDownload(AssetSpec assetSpec, VideoQuality videoQuality, Locale audioLanguage, String downloadId) {

    return Observable.just("").observeOn(AndroidSchedulers.mainThread())

        // Preparing helper
        .flatMap(s -> Observable.create((ObservableEmitter<DrmDashDownloadHelper> subscriber) -> {
          final DrmDashDownloadHelper drmDashDownloadHelper = new DrmDashDownloadHelper(context,
              Uri.parse(assetSpec.getUrl()), dataSourceFactory);
          drmDashDownloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(@NonNull DownloadHelper helper) {
              subscriber.onNext(drmDashDownloadHelper);
              subscriber.onComplete();
            }

            @Override
            public void onPrepareError(@NonNull DownloadHelper helper, @NonNull IOException e) {
              subscriber.onError(e);
            }
          });
        }))

        // Starting download
        .map(drmDashDownloadHelper -> {
          // startDownload throws DiceShieldError when the license cannot be obtained, which ends
          // the chain before any image is fetched.
          startDownload(assetSpec, videoQuality, audioLanguage, downloadId, drmDashDownloadHelper);
          return new Ok();
        })

        // Processing images and subtitles
        .observeOn(Schedulers.io())
        .flatMap(ok -> Observable.just(downloadImages(assetSpec.getId(), assetSpec.getImages()))
            .flatMap(streamImages -> Observable.just(downloadSubtitles(assetSpec.getId(), assetSpec.getSubtitles()))
                .map(streamSubtitles -> new Pair<>(streamImages, streamSubtitles))))

        // Updating images and subtitles
        .observeOn(AndroidSchedulers.mainThread())
        .map(data -> {
          // Stores local file paths keyed by image name and by subtitle language, in place of the
          // remote URLs.
          dataManager.updateImagesAndSubtitles(assetSpec.getId(), data.first, data.second);
          return new Ok();
        })

        .doOnError(error -> {
          // Files are named from the asset id, so cleaning up after a duplicate-id error would
          // delete the files of the existing or in-flight download with the same id.
          if (!DiceShieldError.isOfCodes(error, "downloadAlreadyExist", "downloadIsBeingProcessed")) {
            Log.d(TAG, "addDownload() cleaning...");
            removeAssets(assetSpec);
          }
          Log.w(TAG, "addDownload() error id: " + assetSpec.getId(), error);
        })

        .doFinally(() -> unlockDownload(assetSpec.getId()));
  }

  /**
   * Fails with downloadAlreadyExist when a row already exists, or with downloadIsBeingProcessed
   * while another add holds the id. Otherwise it reserves the id and emits Ok.
   */
  private void lockDownload(String vodId, ObservableEmitter<Object> subscriber) {
    synchronized (addDownloadQueue) {
      if (findForId(vodId) != null) {
        subscriber.onError(
            new DiceShieldError("downloadAlreadyExist", "Download with id = " + vodId + " already exists"));
      } else if (addDownloadQueue.contains(vodId)) {
        subscriber.onError(
            new DiceShieldError("downloadIsBeingProcessed", "Download with id = " + vodId + " is being processed"));
      } else {
        addDownloadQueue.add(vodId);
        subscriber.onNext(new Ok());
        subscriber.onComplete();
      }
    }
  }

  private void unlockDownload(String vodId) {
    synchronized (addDownloadQueue) {
      Log.d(TAG, "addDownload() finished id: " + vodId);
      addDownloadQueue.remove(vodId);
    }
  }

  @Override
  public Observable<Ok> updateExtraData(String downloadId, String extraData) {
    return Observable.just("").observeOn(AndroidSchedulers.mainThread())
        .flatMap(s -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          if (findForId(downloadId) == null) {
            subscriber.onError(
                new DiceShieldError("downloadDoesNotExist", "Download with id = " + downloadId + " does not exist"));
          } else {
            dataManager.updateExtra(downloadId, extraData);
            subscriber.onNext(new Ok());
            subscriber.onComplete();
          }
        }));
  }

  /**
   * Returns false when the token flag is invalid or a request fails, and callers treat false as
   * "park this request". After an IO or JSON error the emitter has already received
   * accessCheckError, while after a 401 it is left without a signal so the replay can complete it.
   */
  private boolean accessCheck(AssetSpec assetSpec, ObservableEmitter<Ok> subscriber) {
    // Reads the flag once, so a concurrent expiry during this request does not change which path
    // is taken.
    boolean tokenValid = isTokenValid;
    if (tokenValid) {
      final String accessCheckToken = this.apiToken;
      AccessLevel accessLevel = null;
      try {
        accessLevel = accessCheckRequest(assetSpec.getId(), accessCheckToken);
      } catch (DiceUnauthorizedException e) {
        Log.d(TAG, "Error during access check", e);
        tokenValid = false;
      } catch (IOException | JSONException e) {
        Log.d(TAG, "Error during access check", e);
        subscriber.onError(new DiceShieldError("accessCheckError", e));
        tokenValid = false;
      }

      if (accessLevel != null) {
        // GRANTED completes the emitter. DENIED and UNKNOWN fail it. accessCheckRequest returns
        // DENIED when the response has no levels.
        switch (accessLevel) {
          case GRANTED:
            subscriber.onNext(new Ok());
            subscriber.onComplete();
            break;
          case UNKNOWN:
          case DENIED:
            subscriber.onError(
                new DiceShieldError("accessCheckError", "Item with id = " + assetSpec.getId() + " is unavailable"));
            break;
          default:
            break;
        }
      }
    }
    return tokenValid;
  }

  /**
   * Acts only if the failed token is still the current valid one. This stops a late 401 for an old
   * token from invalidating a newer token, and several 401s for one token from firing the callback
   * twice.
   */
  private void fireTokenExpired(String token) {
    DownloadProvider.Callback callback = null;
    synchronized (this) {
      final boolean tokenIsOk = isTokenValid && TextUtils.equals(token, apiToken);
      if (tokenIsOk) {
        isTokenValid = false;
        callback = tokenOutdatedCallback;
      }
    }
    if (callback != null) {
      // Invoked outside the lock and posted to the main thread after 100 ms.
      mainHandler.postDelayed(callback::onTokenExpired, 100);
    }
  }

  @Override
  public Observable<Ok> renewLicense(final AssetSpec assetSpec) {
    return Observable.just("").observeOn(sequentialScheduler)
        .flatMap(o -> Observable.create((ObservableEmitter<Ok> emitter) -> {
          if (checkApiParams(emitter)) {
            if (!accessCheck(assetSpec, emitter)) {
              renewLicenseQueue.put(assetSpec.getId(), new LicenseQueueItem(assetSpec, emitter));
            }
          }
        }))

        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(aBoolean -> internalRenewLicense(assetSpec))

        .doFinally(() -> {
          Log.d(TAG, "renewLicense() finished id: " + assetSpec.getId());
          renewLicenseQueue.remove(assetSpec.getId());
        });
  }

  @Override
  public Observable<Ok> renewLicense(String downloadId) {
    final String sessionId = newSessionId();
    return Observable.just("").observeOn(AndroidSchedulers.mainThread())

        .flatMap(s -> {
          // Get media information
          final AssetData assetData = findForId(downloadId);
          if (assetData == null) {
            return Observable.error(
                new DiceShieldError("downloadDoesNotExist", "Download with id = " + downloadId + " does not exist"));
          } else {
            try {
              // The stored quality must equal a VideoQuality constant name. Otherwise valueOf
              // throws IllegalArgumentException, which is reported as a general error.
              final VideoQuality quality = VideoQuality.valueOf(assetData.getQuality());
              return internalGetMediaInformation(downloadId, quality, new Locale(assetData.getLanguage()), null, sessionId,
                  assetData.getDownloadId());
            } catch (IllegalArgumentException e) {
              return Observable.error(new DiceShieldError("general", e));
            }
          }
        })

        .map(mediaInformation -> {
          // Always uses Utils.DRM_SCHEME. When the license server or token came back empty,
          // internalRenewLicense rejects the ActionToken through checkIsValid.
          ActionToken actionToken = new ActionToken(mediaInformation.vodId, mediaInformation.playbackUrl, mediaInformation.licenseServer,
              mediaInformation.croToken, Utils.DRM_SCHEME);
          return new AssetSpec(mediaInformation.vodId, mediaInformation.playbackUrl, null, null, null, null, actionToken);
        })

        .flatMap(this::internalRenewLicense);
  }

  private Observable<Ok> internalRenewLicense(final AssetSpec assetSpec) {
    // Loads the manifest again only to get the format and key ids for the license request, then
    // replaces the stored license with the new one in Base64.
    return Observable.just("").observeOn(AndroidSchedulers.mainThread())

        // Preparing helper
        .flatMap(s -> Observable.create((ObservableEmitter<DrmDashDownloadHelper> subscriber) -> {
          final DrmDashDownloadHelper drmDashDownloadHelper = new DrmDashDownloadHelper(context,
              parseUri(assetSpec.getUrl()), dataSourceFactory);
          drmDashDownloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(@NonNull DownloadHelper helper) {
              subscriber.onNext(drmDashDownloadHelper);
              subscriber.onComplete();
            }

            @Override
            public void onPrepareError(@NonNull DownloadHelper helper, @NonNull IOException e) {
              subscriber.onError(e);
            }
          });
        }))

        // Renewing license
        .flatMap(drmDashDownloadHelper -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          // The token is validated before the row lookup, so a missing download with a bad token
          // reports invalidActionToken.
          if (assetSpec.getActionToken() == null || !assetSpec.getActionToken().checkIsValid()) {
            subscriber.onError(new DiceShieldError("invalidActionToken", "Invalid or missing action token"));
          } else {
            if (findForId(assetSpec.getId()) == null) {
              subscriber.onError(
                  new DiceShieldError("downloadDoesNotExist", "Download with id = " + assetSpec.getId() + " does not exist"));
            } else {
              // downloadLicense also stores the new expiry and pushes an update.
              byte[] license = downloadLicense(assetSpec, drmDashDownloadHelper);
              if (license != null) {
                dataManager.updateLicense(assetSpec.getId(), Base64.encodeToString(license, Base64.DEFAULT));
                subscriber.onNext(new Ok());
                subscriber.onComplete();
              } else {
                subscriber.onError(
                    new DiceShieldError("unableToStoreLicense",
                        "Failed to download license for item id = " + assetSpec.getId()));
              }
            }
          }
        }));
  }

  @Override
  public Observable<Ok> refreshExpiryDate(String downloadId) {
    return getDownload(downloadId)
        .map(assetData -> {
          refreshExpiryDate(assetData);
          return new Ok();
        });
  }

  @WorkerThread
  private void refreshExpiryDate(AssetData assetData) {
    final byte[] license = Base64.decode(assetData.getOfflineLicense(), Base64.DEFAULT);
    final OfflineLicenseHelper offlineLicenseHelper =
        OfflineLicenseHelper.newWidevineInstance("", (new DefaultHttpDataSource.Factory()).setUserAgent(getUserAgent()),
            new DrmSessionEventListener.EventDispatcher());

    // An unreadable license leaves the stored expiry unchanged.
    final Pair<Long, Long> licenseDurationRemainingSec;
    try {
      licenseDurationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(license);
    } catch (DrmSession.DrmSessionException e) {
      // License can't be read
      return;
    }

    // playTime holds the playback duration saved when the license was fetched. If the remaining
    // playback time now differs from it, that value is used. For example, with playTime 172800 and
    // a remaining time of 170000, the check uses 170000. If they are equal, the license duration
    // is used.
    final Long playTime = assetData.getPlayTime();
    final Long timeToCheck;
    if (licenseDurationRemainingSec.second != null && playTime != null &&
        !playTime.equals(licenseDurationRemainingSec.second)) {
      timeToCheck = licenseDurationRemainingSec.second;
    } else {
      timeToCheck = licenseDurationRemainingSec.first;
    }

    if (timeToCheck != null) {
      // Expiry is in epoch seconds. A remaining time of 0 is skipped only when a stored expiry
      // exists and has passed. For example, with an expiry 1000 s ago the old value is kept, but
      // with a future or null expiry it becomes now.
      if (timeToCheck != 0 || assetData.getExpiryDate() == null || assetData.getExpiryDate() >= System.currentTimeMillis() / 1000) {
        final Long expiryDate = (System.currentTimeMillis() / 1000) + timeToCheck;
        dataManager.updateExpiryDate(assetData.getId(), expiryDate);
        if (updatesSubscriber != null) {
          // Progress below 1 reports DOWNLOADING, and 1 or more reports DOWNLOADED.
          final DownloadState downloadState = assetData.getDownloadProgress() < 1 ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED;
          updatesSubscriber.onNext(new DownloadUpdateInfo(assetData.getId(), assetData.getDownloadProgress(), downloadState, expiryDate));
        }
      }
    }

    Log.d(DownloadProviderImpl.class.getSimpleName(), "License duration = " + licenseDurationRemainingSec);

    offlineLicenseHelper.release();
  }

  @WorkerThread
  private AssetData findForId(String downloadId) {
    final List<AssetData> data = dataManager.getAll(null, true);
    Log.d(TAG, "findForId() id = " + downloadId + " data = " + data);
    for (AssetData item : data) {
      if (downloadId != null && downloadId.equals(item.getId())) {
        return item;
      }
    }
    Log.w(DownloadProviderImpl.class.getSimpleName(), "findForId() no element for id = " + downloadId);
    return null;
  }

  @WorkerThread
  private void startDownload(AssetSpec assetSpec, VideoQuality quality, Locale audioLanguage, String downloadId,
      DrmDashDownloadHelper drmDashDownloadHelper) throws DiceShieldError {
    synchronized (this) {

      // Local id taken from the spec. The downloadId parameter is the backend id, which is stored
      // as the last field.
      String downloadID = assetSpec.getId();
      Log.d(TAG, "Start download.");

      // Add media information to DB
      dataManager.add(downloadID, assetSpec.getTitle(), assetSpec.getExtraData(), assetSpec.getUrl(), assetSpec.getUrl(),
          audioLanguage != null ? audioLanguage.getISO3Language() : null,
          quality != null ? quality.name() : null,
          0d, null, downloadId);

      byte[] license = null;
      ActionToken actionToken = assetSpec.getActionToken();
      if (actionToken != null && actionToken.checkIsValid()) {
        license = downloadLicense(assetSpec, drmDashDownloadHelper);
        if (license == null) {
          throw new DiceShieldError("unableToStoreLicense", "Failed to download license");
        }
      }
      startDownloadCmd(downloadID, parseUri(assetSpec.getUrl()));
      // The license is written only after the download command has been issued.
      if (license != null) {
        dataManager.updateLicense(downloadID, Base64.encodeToString(license, Base64.DEFAULT));
      }
    }
  }

  @NonNull
  private Uri parseUri(String uri) throws DiceShieldError {
    try {
      return Uri.parse(uri);
    } catch (Exception e) {
      throw new DiceShieldError("invalidUrl", "Invalid url: " + uri, e);
    }
  }

  @WorkerThread
  private Map<String, String> downloadImages(String assetId, @Nullable Map<String, String> images) throws DiceShieldError {
    try {
      return downloadFiles(assetId, images, true);
    } catch (IOException e) {
      throw new DiceShieldError("unableToStoreImage", e);
    }
  }

  @WorkerThread
  private Map<String, String> downloadSubtitles(String assetId, @Nullable Map<String, String> subtitles) {
    try {
      return downloadFiles(assetId, subtitles, false);
    } catch (IOException e) {
      Log.d(TAG, "Failed to download subtitle: ", e);
      return Collections.emptyMap();
    }
  }

  @WorkerThread
  private Map<String, String> downloadFiles(String assetId, @Nullable Map<String, String> streamFiles, boolean riseException) throws IOException {
    final Map<String, String> assets = new HashMap<>();
    if (streamFiles != null) {
      for (Map.Entry<String, String> entry : streamFiles.entrySet()) {
        final String assetFileName = getFileName(context, assetId, entry.getKey(), getExt(entry.getValue()));
        try {
          downloadFile(entry.getValue(), new File(assetFileName));
        } catch (IOException e) {
          Log.d(TAG, "Failed to download file: " + entry.getValue());
          if (riseException) {
            throw e;
          }
        }
        assets.put(entry.getKey(), assetFileName);
      }
    }
    return assets;
  }

  @AnyThread
  private void removeAssets(AssetSpec assetSpec) {
    final List<String> assets = new ArrayList<>();

    Map<String, String> images = assetSpec.getImages();
    if (images != null) {
      for (Map.Entry<String, String> entry : images.entrySet()) {
        assets.add(getFileName(context, assetSpec.getId(), entry.getKey(), getExt(entry.getValue())));
      }
    }

    Map<String, String> subtitles = assetSpec.getSubtitles();
    if (subtitles != null) {
      for (Map.Entry<String, String> entry : subtitles.entrySet()) {
        assets.add(getFileName(context, assetSpec.getId(), entry.getKey(), getExt(entry.getValue())));
      }
    }

    removeFiles(assets);
  }

  @AnyThread
  private void removeFiles(Map<String, String> data) {
    if (data != null) {
      removeFiles(new ArrayList<>(data.values()));
    }
  }

  @AnyThread
  private void removeFiles(List<String> data) {
    if (data != null && data.size() > 0) {
      for (String path : data) {
        new File(path).delete();
      }
      new File(data.get(0)).getParentFile().delete();
    }
  }

  @AnyThread
  private static String getFileName(Context context, String assetId, String streamName, String ext) {
    return new Uri.Builder()
        .encodedPath(context.getExternalFilesDir(null).getAbsolutePath())
        .appendPath("downloadsImages")
        .appendPath(assetId)
        .appendPath(streamName + (TextUtils.isEmpty(ext) ? "" : ext))
        .build()
        .toString();
  }

  @AnyThread
  private static String getExt(String url) {
    if (url == null) {
      return null;
    }

    String ext = null;
    final Uri uri = Uri.parse(url);
    if (uri != null) {
      final String path = uri.getLastPathSegment();
      if (path != null) {
        final int idx = path.lastIndexOf(".");
        if (idx >= 0) {
          ext = path.substring(idx);
        }
      }
    }
    return ext;
  }

  @WorkerThread
  private void downloadFile(String url, File destinationFile) throws IOException {

    final Request request = new Request.Builder().url(url).build();

    Response response = null;
    BufferedSource source = null;
    BufferedSink file = null;
    try {

      response = okHttpClient.newCall(request).execute();
      if (!response.isSuccessful()) {
        throw new IOException("HTTP " + response.code() + " for " + url);
      }
      source = response.body().source();

      if (!destinationFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        destinationFile.getParentFile().mkdirs();
      }

      file = Okio.buffer(Okio.sink(destinationFile));

      Buffer sink = file.buffer();

      // Reads up to 8192 bytes at a time into the sink's buffer, and emit writes each chunk to the
      // file before the next read.
      while (source.read(sink, 2048 * 4) != -1) {
        file.emit();
      }
    } finally {
      // Each resource is closed separately and errors while closing are ignored, so one failure
      // does not leave the others open.
      if (file != null) {
        try {
          file.flush();
          file.close();
        } catch (IOException e) {
          // Ignore
        }
      }
      if (source != null) {
        try {
          source.close();
        } catch (IOException e) {
          // Ignore
        }
      }
      if (response != null) {
        response.close();
      }
    }
  }

  @WorkerThread
  private byte[] downloadLicense(AssetSpec assetSpec, DrmDashDownloadHelper dashHelper) throws DiceShieldError {
    ActionToken actionToken = assetSpec.getActionToken();
    if (actionToken == null || !actionToken.checkIsValid()) {
      throw new DiceShieldError("invalidActionToken", "Invalid or missing action token");
    }

    byte[] license = null;
    {
      final DashManifest dashManifest = dashHelper.getManifest();

      final List<Format> formats = DashManifestHelper.getFormats(dashManifest);
      final Format format = formats.get(0);

      OfflineLicenseHelper offlineLicenseHelper = null;
      try {
        final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(getUserAgent());

        // Works on a copy, so token parameters and the DRM info header never enter the shared
        // headers.
        Map<String, String> headers = new HashMap<>();
        if (!this.headers.isEmpty()) {
          headers.putAll(this.headers);
        }

        final HashMap<String, String> params = Utils.getParams(actionToken);
        Log.d(TAG, "Arguments: " + (params != null ? params.keySet() : null));
        if (params != null) {
          // Token parameters are added after the caller headers, so a parameter with the same name
          // replaces the header.
          headers.putAll(params);
        }

        // Put the DRM info header with the default key ids
        final List<String> defaultKIds = DashManifestHelper.getDefaultKIds(dashManifest);
        // Added last, so this header overrides any caller header with the same name. Its key ids
        // come from the manifest's default key ids.
        headers.put("X-DRM-INFO",
            Utils.createXDrmInfoHeader(Utils.getSystem(actionToken.getDrmScheme()), defaultKIds));

        dataSourceFactory.setDefaultRequestProperties(headers);

        offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(actionToken.getLicensingServerUrl(), dataSourceFactory,
            new DrmSessionEventListener.EventDispatcher());
        license = offlineLicenseHelper.downloadLicense(format);

        final Pair<Long, Long> licenseDurationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(license);
        Log.d(TAG, "License duration = " + licenseDurationRemainingSec);

        Log.d(TAG, "License keyId: " + license);

        final AssetData assetData = findForId(assetSpec.getId());
        // When the row is missing, progress 0 and NOT_DOWNLOADED are reported.
        final Double downloadProgress = assetData != null ? assetData.getDownloadProgress() : 0;
        final DownloadState downloadState;
        if (assetData == null) {
          downloadState = DownloadState.NOT_DOWNLOADED;
        } else if (downloadProgress < 1d) {
          downloadState = DownloadState.DOWNLOADING;
        } else {
          downloadState = DownloadState.DOWNLOADED;
        }

        if (licenseDurationRemainingSec != null && licenseDurationRemainingSec.first != null) {
          // Expiry is now in seconds plus the remaining license time. For example, 1000000 + 86400
          // gives 1086400. The playback duration is stored as play time for refreshExpiryDate.
          Long expiryDate = (System.currentTimeMillis() / 1000) + licenseDurationRemainingSec.first;
          dataManager.updateExpiryDate(assetSpec.getId(), expiryDate, licenseDurationRemainingSec.second);
          if (updatesSubscriber != null) {
            updatesSubscriber.onNext(new DownloadUpdateInfo(assetSpec.getId(), downloadProgress, downloadState, expiryDate));
          }
        }

      } catch (DrmSession.DrmSessionException e) {
        // Any DRM session failure while fetching or reading the license becomes
        // unableToStoreLicense.
        throw new DiceShieldError("unableToStoreLicense", "Failed to download license", e);
      } finally {
        if (offlineLicenseHelper != null) {
          offlineLicenseHelper.release();
        }
      }
    }
    return license;
  }

  @NonNull
  private String getUserAgent() {
    String applicationName =
        context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    try {
      // The name must not contain any whitespace.
      applicationName = URLEncoder.encode(applicationName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      applicationName = applicationName.replaceAll("[^\\w]", "");
    }
    return Util.getUserAgent(context, applicationName);
  }

  @WorkerThread
  private void stopDownload(AssetData assetData) throws DiceShieldError {
    synchronized (this) {

      Log.d(TAG, "Stop download and remove from db.");

      String downloadId = assetData.getId();

      if (assetData.getUrl() != null) {
        stopDownloadCmd(downloadId, parseUri(assetData.getUrl()));
      }

      dataManager.remove(downloadId);
    }
  }

  @Override
  public Observable<Ok> removeDownload(String downloadId) {
    Log.d(TAG, "Remove download initiated.");

    final String sessionId = newSessionId();
    return Observable.just("")

        // Logging remove action
        .flatMap(s -> logDownloadRemove(downloadId, sessionId))

        // Removing download
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(ok -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          doAssetAction(downloadId, subscriber, data -> {
            stopDownload(data);
            removeFiles(data.getImagesMap());
            removeFiles(data.getSubtitlesMap());
          }, 0d, DownloadState.NOT_DOWNLOADED);
        }))

        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> pauseDownload(String downloadId) {

    return Observable.just("").observeOn(AndroidSchedulers.mainThread())
        .flatMap(s -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          doAssetAction(downloadId, subscriber, data -> pauseDownloadCmd(downloadId));
        }))

        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> resumeDownload(String downloadId) {

    return Observable.just("").observeOn(AndroidSchedulers.mainThread())
        .flatMap(s -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          doAssetAction(downloadId, subscriber, data -> resumeDownloadCmd(downloadId));
        }))

        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> pauseAllDownloads() {
    return Observable.just("").observeOn(AndroidSchedulers.mainThread())
        .flatMap(s -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          doSafeAction(subscriber, this::pauseAllDownloadsCmd);
        }))

        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> resumeAllDownloads() {
    return Observable.just("").observeOn(AndroidSchedulers.mainThread())
        .flatMap(s -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          if (hasDownloadCapabilities()) {
            doSafeAction(subscriber, this::resumeAllDownloadsCmd);
          } else {
            subscriber.onError(new DiceShieldError("downloadsOnPause", "Download limited to WiFi network only"));
          }
        }))
        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> cancelAllDownloads() {

    final String sessionID = newSessionId();

    return Observable.fromIterable(dataManager.getAll(Arrays.asList(DownloadState.DOWNLOADING, DownloadState.PAUSED), true))

        // Logging remove action
        .flatMap(data -> {
          logDownloadRemove(data.getId(), sessionID);
          return Observable.just(data);
        })

        .observeOn(AndroidSchedulers.mainThread())

        .flatMap(data -> Observable.create((ObservableEmitter<Ok> subscriber) -> {
          // Each row gets its own emitter. The NOT_DOWNLOADED update is pushed after doSafeAction,
          // whatever its outcome.
          doSafeAction(subscriber, () -> {
            stopDownload(data);
            removeFiles(data.getImagesMap());
            removeFiles(data.getSubtitlesMap());
          });

          if (updatesSubscriber != null) {
            updatesSubscriber.onNext(new DownloadUpdateInfo(data.getId(), 0d, DownloadState.NOT_DOWNLOADED));
          }

        }))

        .subscribeOn(Schedulers.io());
  }

  /**
   * Variant that pushes no state update.
   */
  private void doAssetAction(String downloadId, ObservableEmitter<Ok> subscriber, AssetUnit action) {
    doAssetAction(downloadId, subscriber, action, null, null);
  }

  @SuppressLint("DefaultLocale")
  private void doAssetAction(String downloadId, ObservableEmitter<Ok> subscriber, AssetUnit action, Double newProgress,
      DownloadState newDownloadState) {
    final AssetData assetData = findForId(downloadId);
    if (assetData != null) {
      doSafeAction(subscriber, () -> action.action(assetData));
      if (updatesSubscriber != null && newDownloadState != null) {
        updatesSubscriber.onNext(new DownloadUpdateInfo(downloadId, newProgress, newDownloadState));
      }
    } else {
      subscriber.onError(new DiceShieldError("downloadDoesNotExist", "No download for id = " + downloadId));
    }
  }

  /**
   * Turns DiceShieldError into onError. Other runtime exceptions escape to Observable.create,
   * which also routes them to onError.
   */
  private void doSafeAction(ObservableEmitter<Ok> subscriber, SafeUnit action) {
    try {
      action.action();
      subscriber.onNext(new Ok());
      subscriber.onComplete();
    } catch (DiceShieldError e) {
      subscriber.onError(e);
    }
  }

  @Override
  public Observable<DownloadUpdateInfo> getDownloadsObservable() {
    if (downloadsObservable != null) {
      return downloadsObservable;
    }
    return downloadsObservable = Observable.<DownloadUpdateInfo>create((ObservableEmitter<DownloadUpdateInfo> emitter) -> {
          DownloadProviderImpl.this.updatesSubscriber = emitter;
        })
        .doFinally(() -> {
          Log.d(DownloadProviderImpl.class.getSimpleName(), "doFinally()");
          DownloadProviderImpl.this.updatesSubscriber = null;
        });
  }

  @Override
  public Observable<ActionToken> getOfflineActionToken(String downloadId) {
    // Wraps the stored Base64 offline license in an ActionToken with the scheme "widevine".
    return getDownload(downloadId).map(assetData -> new ActionToken("widevine", assetData.getOfflineLicense()));
  }

  private Observable<MediaInformation> internalGetMediaInformation(String vodId, VideoQuality quality, Locale language,
      String subtitlesFormat, String sessionId, String downloadId) {
    return Observable.just("").observeOn(sequentialScheduler)
        .flatMap(s -> Observable.create((ObservableEmitter<MediaInformation> subscriber) -> {
          if (checkApiParams(subscriber)) {
            // loadMediaInformation also returns false after emitting missingAuthToken when the
            // flag was already invalid. A request parked that way has already failed.
            if (!loadMediaInformation(vodId, quality, language, subtitlesFormat, sessionId, downloadId, subscriber)) {
              mediaInfoQueue.put(vodId, new MediaInfoQueueItem(vodId, quality, language, subtitlesFormat, sessionId, downloadId, subscriber));
            }
          }
        }))
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError(error -> {
          Log.w(TAG, "Media info request error id: " + vodId, error);
        })
        .doFinally(() -> {
          Log.d(TAG, "Media info request finished id: " + vodId);
          mediaInfoQueue.remove(vodId);
        });
  }

  private <T> boolean checkApiParams(ObservableEmitter<T> subscriber) {
    // Checking parameters
    if (!hasApiParams()) {
      subscriber.onError(new DiceShieldError("missingApiParams", "Dice Api params are not initialized"));
      return false;
    }

    // Checking token
    if (!hasToken()) {
      subscriber.onError(new DiceShieldError("missingAuthToken", "Dice Api Token is not initialized"));
      return false;
    }
    return true;
  }

  private <T> boolean checkDownloadCapabilities(ObservableEmitter<T> subscriber) {
    // Refuses when downloads are paused or the base class reports no download capability.
    if (downloadOnPause() || !hasDownloadCapabilities()) {
      subscriber.onError(new DiceShieldError("downloadsOnPause", "Downloads on pause"));
      return false;
    }
    return true;
  }

  @WorkerThread
  private boolean loadMediaInformation(String vodId, VideoQuality quality, Locale language, String subtitlesFormat,
      String sessionId, String downloadId, ObservableEmitter<MediaInformation> subscriber) {
    boolean tokenValid = isTokenValid;
    if (tokenValid) {
      final String mediaInfoToken = apiToken;
      try {
        final Pair<String, String> playerUrl = playerUrlCallbackRequest(vodId, quality, language, mediaInfoToken, sessionId, downloadId);
        // A null result means a non-401 failure or a missing playerUrlCallback field.
        if (playerUrl != null && playerUrl.first != null) {
          final MediaInformation information = mediaManifestRequest(vodId, playerUrl.first, mediaInfoToken, subtitlesFormat);
          if (information != null) {
            information.setDownloadId(playerUrl.second);
            subscriber.onNext(information);
            subscriber.onComplete();
          } else {
            subscriber.onError(new DiceShieldError("Can't load media information."));
          }
        } else {
          subscriber.onError(new DiceShieldError("Can't load media playback Url."));
        }
      } catch (DiceUnauthorizedException e) {
        Log.d(TAG, "Error during loading media information", e);
        tokenValid = false;
      } catch (IOException | JSONException e) {
        Log.d(TAG, "Error during loading media information", e);
        subscriber.onError(new DiceShieldError("mediaInfoError", e));
      }
    } else {
      subscriber.onError(new DiceShieldError("missingAuthToken", "Can't load media information"));
    }
    return tokenValid;
  }

  @WorkerThread
  private Pair<String, String> playerUrlCallbackRequest(String vodId, VideoQuality quality, Locale language, String token, String sessionId,
      String downloadId) throws IOException, JSONException {

    @SuppressLint("DefaultLocale")
    String url = String.format(Locale.US, "%s/api/v2/download/vod/%s/%s/%s?sessionId=%s", apiUrl, vodId, quality.name(),
        language.getISO3Language(), sessionId);
    if (!TextUtils.isEmpty(downloadId)) {
      url = String.format(Locale.US, "%s&downloadId=%s", url, downloadId);
    }
    final Request.Builder requestBuilder = createRequestBuilder(url, token, true);
    try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
      if (response.isSuccessful()) {
        final ResponseBody body = response.body();
        if (body != null) {

          final JSONObject root = new JSONObject(body.string());
          final String playerUrl = root.optString("playerUrlCallback");
          // optString returns an empty string when the field is missing, so the backend id may be
          // empty but not null.
          final String resultDownloadId = root.optString("downloadId");

          if (!TextUtils.isEmpty(playerUrl)) {
            return new Pair<>(playerUrl, resultDownloadId);
          }
        }
      } else {
        // Throws on 401. Other failures fall through to null.
        checkResponseType(response, token);
      }
    }
    return null;
  }

  @WorkerThread
  private MediaInformation mediaManifestRequest(String vodId, String playerUrl, String token, String subtitlesFormat) throws IOException, JSONException {
    final Request.Builder requestBuilder = createRequestBuilder(playerUrl, token, false);
    try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
      if (response.isSuccessful()) {
        final ResponseBody body = response.body();
        if (body != null) {
          final JSONObject root = new JSONObject(body.string());
          final JSONObject dash = root.optJSONObject("dash");
          if (dash != null) {
            final String playbackUrl = dash.optString("url");
            final JSONObject drm = dash.optJSONObject("drm");
            String licenseServerUrl = null;
            String cdmToken = null;
            if (drm != null) {
              licenseServerUrl = drm.optString("url");
              cdmToken = drm.optString("jwtToken");
            }
            Map<String, String> subtitles = new ArrayMap<>();
            if (!TextUtils.isEmpty(subtitlesFormat)) {
              final JSONArray jsonSubtitles = dash.optJSONArray("subtitles");
              if (jsonSubtitles != null) {
                for (int i = 0; i < jsonSubtitles.length(); i++) {
                  final JSONObject checkedSubtitle = jsonSubtitles.getJSONObject(i);
                  // Only subtitles in the requested format are kept, and a later entry with the
                  // same language overwrites an earlier one. With no format, for example in
                  // renewals, no subtitles are collected.
                  if (subtitlesFormat.equals(checkedSubtitle.optString("format"))) {
                    final String language = checkedSubtitle.optString("language");
                    final String subtitleUrl = checkedSubtitle.optString("url");
                    if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(subtitleUrl)) {
                      subtitles.put(language, subtitleUrl);
                    }
                  }
                }
              }
            }
            if (!TextUtils.isEmpty(playbackUrl)) {
              return new MediaInformation(vodId, playbackUrl, licenseServerUrl, cdmToken, subtitles);
            }
          }
        }
      } else {
        checkResponseType(response, token);
      }
    }
    return null;
  }

  @WorkerThread
  private AccessLevel accessCheckRequest(String vodId, String token) throws IOException, JSONException {
    final String url = String.format(Locale.US, "%s/api/v2/accesscheck?vodId=%s", apiUrl, vodId);
    final Request.Builder requestBuilder = createRequestBuilder(url, token, false);
    try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
      if (response.isSuccessful()) {
        final ResponseBody body = response.body();
        if (body != null) {
          final JSONObject root = new JSONObject(body.string());
          final JSONArray jsonSubtitles = root.optJSONArray("accessLevels");
          if (jsonSubtitles != null && jsonSubtitles.length() > 0) {
            final String levelString = jsonSubtitles.getJSONObject(0).optString("accessLevel");
            return AccessLevel.fromString(levelString);
          }
        }
      } else {
        checkResponseType(response, token);
      }
    }
    return AccessLevel.DENIED;
  }

  @WorkerThread
  private void checkResponseType(Response response, String token) throws DiceUnauthorizedException {
    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      fireTokenExpired(token);
      throw new DiceUnauthorizedException("Token expired.");
    }
  }

  @WorkerThread
  private Request.Builder createRequestBuilder(String url, String token, boolean addDeviceId) {
    final Request.Builder builder = new Request.Builder()
        .url(url)
        .addHeader("Authorization", Utils.getAuthorisation(token))
        .addHeader("Realm", apiRealm)
        .addHeader("x-api-key", apiKey)
        .addHeader("User-Agent", getUserAgent());
    if (addDeviceId && !TextUtils.isEmpty(deviceId)) {
      builder.addHeader("X-Device-Id", deviceId);
    }
    if (!headers.isEmpty()) {
      for (String key : headers.keySet()) {
        String header = headers.get(key);
        if (header != null) {
          builder.addHeader(key, header);
        }
      }
    }
    return builder;
  }

  @NonNull
  private String getSession(String downloadId, boolean forceCreate) {
    synchronized (sessionIDs) {
      String sessionId = sessionIDs.get(downloadId);
      if (forceCreate || sessionId == null) {
        sessionId = newSessionId();
        sessionIDs.put(downloadId, sessionId);
      }
      return sessionId;
    }
  }

  @NonNull
  private String newSessionId() {
    return UUID.randomUUID().toString();
  }

  private void clearSessions() {
    synchronized (sessionIDs) {
      sessionIDs.clear();
    }
  }

  @NonNull
  private Observable<Ok> logDownloadRemove(String downloadId, String sessionId) {
    Log.d(TAG, "Logging download removal to BE.");
    final AssetData data = findForId(downloadId);
    if (data == null) {
      // Item does not exist...
      return Observable.just(new Ok());
    } else if (data.getDownloadState() != DownloadState.DOWNLOADED) {
      Log.d(TAG, "Logging download removal skip - not in downloaded state.");
      return Observable.just(new Ok());
    } else if (data.getDownloadId() == null || !hasApiParams() || !hasToken()) {
      Log.d(TAG, "Logging download removal failed, missing api token.");
      return Observable.error(new DiceShieldError("deleteError", "Missing api token."));
    } else {
      return Observable.fromCallable(() -> {
        // apiToken is read when the callable runs, not when this method was called.
        LogDownloadResult result = logDownloadRequest(apiToken, data.getDownloadId(), sessionId, DownloadAction.DELETED);
        if (!result.succeed) {
          Log.d(TAG, "Logging download removal failed.");
          if (result.exception instanceof DiceUnauthorizedException) {
            loggingQueue.add(new LogQueueItem(downloadId, sessionId, DownloadAction.DELETED));
            throw new DiceShieldError("tokenExpired", "Token expired");
          } else if (result.exception instanceof UnknownHostException) {
            throw new DiceShieldError("deleteOfflineError", result.getExceptionMessage());
          } else {
            throw new DiceShieldError("deleteError", result.getExceptionMessage());
          }
        } else {
          Log.d(TAG, "Logging download removal succeeded.");
          return new Ok();
        }
      });
    }
  }

  /**
   * Reports the download on an I/O thread without waiting. Only a 401 failure is queued for a
   * retry after the next setToken, and other failures are dropped.
   */
  private void logDownloadAdd(@Nullable String downloadId, String sessionId) {
    Log.d(TAG, "Logging download add to BE.");
    if (downloadId == null || !hasApiParams() || !hasToken()) {
      Log.d(TAG, "Logging download add skipped, missing api token.");
    } else {
      Observable.fromCallable(() -> {
        LogDownloadResult result = logDownloadRequest(apiToken, downloadId, sessionId, DownloadAction.DOWNLOADED);
        if (!result.succeed) {
          if (result.exception instanceof DiceUnauthorizedException) {
            loggingQueue.add(new LogQueueItem(downloadId, sessionId, DownloadAction.DOWNLOADED));
          }
        }
        return Observable.just(new Ok());
      })
          .subscribeOn(Schedulers.io())
          .subscribe(
              sourceObservable -> {
                Log.d(TAG, "Logging download add succeeded.");
              },
              error -> {
                Log.d(TAG, "Logging downloaded add failed for downloadId = " + downloadId + ", sessionId = " + sessionId, error);
              });
    }
  }

  @WorkerThread
  private LogDownloadResult logDownloadRequest(String token, String downloadId, String sessionId, DownloadAction action) {
    boolean tokenValid = isTokenValid;
    Exception exception = null;
    if (tokenValid) {
      JSONObject data = new JSONObject();
      try {
        data.put("action", action.name());
        data.put("sessionId", sessionId);

        @SuppressLint("DefaultLocale")
        final String url = String.format(Locale.US, "%s/api/v2/download/track/%s", apiUrl, downloadId);
        final Request.Builder builder = createRequestBuilder(url, token, true)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString()));

        try (Response response = okHttpClient.newCall(builder.build()).execute()) {
          if (!response.isSuccessful()) {
            Log.d(TAG, "Can't log download: action = " + action.name() + ", downloadId = " + downloadId + ", sessionId = " + sessionId);
            checkResponseType(response, token);
            // Non-401 failures are thrown here so the catch below reports them as unsuccessful.
            throw new DiceShieldError("general", "Logging response is not successful.");
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Exception during logging download request", e);
        tokenValid = false;
        exception = e;
      }
    }
    return new LogDownloadResult(tokenValid, exception);
  }

  @WorkerThread
  private void removeFromLoggingQueue(String downloadId) {
    LogQueueItem logQueueItem = null;
    for (LogQueueItem item : loggingQueue) {
      if (item.downloadId.equals(downloadId)) {
        logQueueItem = item;
      }
    }
    if (logQueueItem != null) {
      loggingQueue.remove(logQueueItem);
      Log.d(TAG, "Item removed from log queue.");
    }
  }

  /**
   * Names are sent as the action value in tracking requests.
   */
  private enum DownloadAction {
    DOWNLOADED,
    DELETED
  }

  private enum AccessLevel {
    DENIED,
    GRANTED,
    UNKNOWN;

    /**
     * Matches the server string against constant names exactly, including case. Null, empty or
     * unknown strings give UNKNOWN.
     */
    static AccessLevel fromString(String strVal) {
      AccessLevel result = UNKNOWN;
      if (!TextUtils.isEmpty(strVal)) {
        for (AccessLevel level : values()) {
          if (level.name().equals(strVal)) {
            return level;
          }
        }
      }
      return result;
    }
  }

  /**
   * A tracking call held for a retry after the next valid token.
   */
  private static class LogQueueItem {
    final String downloadId;
    final String sessionId;
    final DownloadAction action;

    public LogQueueItem(String downloadId, String sessionId, DownloadAction action) {
      this.downloadId = downloadId;
      this.sessionId = sessionId;
      this.action = action;
    }
  }

  /**
   * succeed is false both for an invalid flag, where exception is null, and for a failed request.
   */
  private static class LogDownloadResult {
    final boolean succeed;
    final Throwable exception;

    public LogDownloadResult(boolean succeed, Throwable exception) {
      this.succeed = succeed;
      this.exception = exception;
    }

    public String getExceptionMessage() {
      return exception != null ? exception.getMessage() : "Unknown";
    }
  }

  /**
   * Keeps the caller's original emitter, so a replay completes the chain that was first
   * subscribed.
   */
  private static abstract class QueueItem<T> {
    final ObservableEmitter<T> emitter;

    QueueItem(ObservableEmitter<T> emitter) {
      this.emitter = emitter;
    }
  }

  /**
   * Everything needed to run accessCheck again for a parked renewal.
   */
  private static class LicenseQueueItem extends QueueItem<Ok> {
    final AssetSpec assetSpec;

    LicenseQueueItem(AssetSpec assetSpec, ObservableEmitter<Ok> emitter) {
      super(emitter);
      this.assetSpec = assetSpec;
    }
  }

  /**
   * Copies every argument of loadMediaInformation, so the replay sends the same request and
   * session.
   */
  private static class MediaInfoQueueItem extends QueueItem<MediaInformation> {
    final String vodId;
    final VideoQuality quality;
    final Locale language;
    final String subtitleFormat;
    final String sessionId;
    final String downloadId;

    MediaInfoQueueItem(String vodId, VideoQuality quality, Locale language, String subtitleFormat, String sessionId, String downloadId, ObservableEmitter<MediaInformation> emitter) {
      super(emitter);
      this.vodId = vodId;
      this.quality = quality;
      this.language = language;
      this.subtitleFormat = subtitleFormat;
      this.sessionId = sessionId;
      this.downloadId = downloadId;
    }
  }
}
