/*
 * Simulates a download queue over asset records kept by an AssetDataManager. At most one inner Dlm
 * runs at a time: it steps an asset through ten fixed progress values one second apart, writes
 * each value to the data manager and echoes it through the emitter captured by
 * getDownloadsObservable. startDownloads picks the first record whose progress is null or not 1.0,
 * and it starts a Dlm only while none exists. Finishing, pausing, cancelling or removing clears
 * it, so the next startDownloads call moves on to the next unfinished record. The add, remove,
 * pause and resume methods run their bodies on the Android main thread when subscribed, report Ok
 * or an error, and push state changes to the shared update stream. License, expiry and
 * configuration methods return Ok or do nothing.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.TransferListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DownloadProviderMock implements DownloadProvider {

    private final AssetDataManager dataManager;

    /**
     * Created lazily and cached by getDownloadsObservable, so every caller shares one instance.
     */
    private
    Observable<DownloadUpdateInfo> downloadsObservable;
    private final DlmWrapper dlmWrapper;
    /**
     * Emitter of the latest subscriber to downloadsObservable, or null when there is none. Every
     * progress and state event goes through it, and events are dropped while it is null.
     */
    private ObservableEmitter<DownloadUpdateInfo> subscriber;

    /**
     * The running simulated download, or null. startDownloads creates one only while this is null,
     * which keeps at most one asset advancing at a time.
     */
    private Dlm dlm;

    public DownloadProviderMock(Context context) {
        dataManager = new AssetDataManager(context);
        dlmWrapper = new DlmWrapper(context);

        // Resumes an unfinished stored asset as soon as the provider is created.
        startDownloads();
    }

    @Override
    public Observable<List<AssetData>> getAllDownloads() {
        // Observable.just evaluates its argument immediately, so the list is read when this method
        // is called, not when the result is subscribed.
        return Observable.just(dataManager.getAll(null, true))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<AssetData> getDownload(String id) {
        // The lookup is deferred to subscription time, and an unknown id ends the stream with an
        // error instead of an empty result.
        return Observable.<AssetData>create(emitter -> {
            AssetData data = findForId(id);
            if (data != null) {
                emitter.onNext(data);
                emitter.onComplete();
            } else {
                emitter.onError(new Throwable("No download for id = " + id));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Linear scan over all records that returns the first whose id equals the argument. A null id
     * never matches, so it returns null.
     */
    private AssetData findForId(String id) {
        AssetData data = null;
        List<AssetData> elements = dataManager.getAll(null, true);
        Log.d(DownloadProviderMock.class.getSimpleName(), "findForId() id = " + id + " data = " + elements);
        for (AssetData assetData : elements) {
            if (id != null && id.equals(assetData.getId())) {
                data = assetData;
                break;
            }
        }
        if (data == null) {
            Log.w(DownloadProviderMock.class.getSimpleName(), "findForId() no element for id = " + id);
        }
        return data;
    }

    @Override
    public Observable<List<AssetData>> getDownloads(DownloadState state) {
        // Returns the same snapshot as getAllDownloads.
        return Observable.just(dataManager.getAll(null, true))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Ok> addDownload(String id, VideoQuality quality, Locale language, String drmScheme,
                                      String title,
                                      String extraData, Map<String, String> images, String externalSubtitleFormat) {
        // The empty string only triggers the chain, so the duplicate check and the insert run on
        // the main thread at subscription time. An id already stored ends with an error and
        // nothing is written.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(s -> Observable.<Ok>create(emitter -> {
                    AssetData data = findForId(id);
                    if (data != null) {
                        emitter.onError(new Throwable("Download with id = " + id + " already exists"));
                    } else {
                        // language and quality must be non-null here, because getISO3Language and
                        // name are called on them directly. Each record also gets a fresh random
                        // UUID as its last value.
                        dataManager.add(id, title, null, "",
                                Environment.getExternalStorageDirectory().getAbsolutePath(),
                                language.getISO3Language(), quality.name(), 0.0,
                                86400000L, UUID.randomUUID().toString());
                        // Only images are stored for this overload, and subtitles are always
                        // recorded as an empty map.
                        dataManager.updateImagesAndSubtitles(id, images, Collections.emptyMap());
                        emitter.onNext(new Ok());
                        emitter.onComplete();

                        // Runs after the Ok has been emitted. If another asset is already
                        // downloading, this does nothing, and the new record waits until that one
                        // finishes.
                        startDownloads();
                    }
                }));
    }

    @Override
    public Observable<Ok> addDownload(AssetSpec assetSpec) {
        // Same flow as the other overload, except that the URL, extra data and subtitles come from
        // the spec and language and quality are stored as null.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(s -> Observable.<Ok>create(emitter -> {
                    AssetData data = findForId(assetSpec.getId());
                    if (data != null) {
                        emitter.onError(new Throwable("Download with id = " + assetSpec.getId() + " already exists"));
                    } else {
                        // As in the other addDownload overload, the external storage path is the
                        // local file, with the same 0.0 and 86400000 values.
                        dataManager.add(assetSpec.getId(), assetSpec.getTitle(), assetSpec.getExtraData(), assetSpec.getUrl(),
                                Environment.getExternalStorageDirectory().getAbsolutePath(),
                                null, null, 0.0,
                                86400000L, UUID.randomUUID().toString());
                        dataManager.updateImagesAndSubtitles(assetSpec.getId(), assetSpec.getImages(), assetSpec.getSubtitles());
                        emitter.onNext(new Ok());
                        emitter.onComplete();

                        startDownloads();
                    }

                }));
    }

    /**
     * Like renewLicense and refreshExpiryDate, this emits a single Ok and leaves the stored record
     * unchanged.
     */
    @Override
    public Observable<Ok> updateExtraData(String id, String assetExtraData) {
        return Observable.just(new Ok());
    }

    @Override
    public Observable<Ok> renewLicense(AssetSpec assetSpec) {
        return Observable.just(new Ok());
    }

    @Override
    public Observable<Ok> renewLicense(String id) {
        return Observable.just(new Ok());
    }

    /**
     * Selection looks only at progress, not at DownloadState. For example, with stored progress
     * values [1.0, null, 0.3], the second record is picked. If all are 1.0, or the list is empty,
     * no Dlm is created.
     */
    private void startDownloads() {
        synchronized (this) {
            if (dlm == null) {
                AssetData data = null;
                List<AssetData> list = dataManager.getAll(null, false);
                for (AssetData asset : list) {
                    if (asset.getDownloadProgress() == null
                            || asset.getDownloadProgress() != 1.0) {
                        data = asset;
                        break;
                    }
                }
                if (data != null) {
                    dlm = new Dlm(data.getId());
                    dlm.startDownload();
                }
            }
        }
    }

    @Override
    public Observable<Ok> refreshExpiryDate(String id) {
        return Observable.just(new Ok());
    }

    /**
     * Disposing the timer and clearing dlm is what lets the next startDownloads call pick another
     * asset.
     */
    private void stopDownloads() {
        if (dlm != null) {
            Log.d(DownloadProviderMock.class.getSimpleName(), "stopDownloads() id = " + dlm.id);
            dlm.stopDownload();
            dlm = null;
        }
    }

    @Override
    public Observable<Ok> removeDownload(String itemId) {
        // Stops the timer only if it belongs to this item, deletes the record, and then emits
        // NOT_DOWNLOADED with progress 0.0 on the update stream.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(s -> Observable.<Ok>create(emitter -> {
                    doAssetAction(itemId, emitter, asset -> {
                        synchronized (DownloadProviderMock.this) {
                            if (dlm != null && dlm.id.equals(itemId)) {
                                stopDownloads();
                            }
                            dataManager.remove(itemId);
                        }
                    }, 0.0, DownloadState.NOT_DOWNLOADED);
                    // Called after the removal so that a freed slot goes to the next unfinished
                    // record. It also runs when the id was not found.
                    startDownloads();
                }))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> pauseDownload(String itemId) {
        // Keeps the stored progress and marks the record PAUSED, but the event sent on the update
        // stream carries progress 0.0.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(s -> Observable.<Ok>create(emitter -> {
                    doAssetAction(itemId, emitter, asset -> {
                        synchronized (DownloadProviderMock.this) {
                            if (dlm != null && dlm.id.equals(itemId)) {
                                stopDownloads();
                            }
                            dataManager.updateProgress(itemId, asset.getDownloadProgress(), DownloadState.PAUSED);
                        }
                    }, 0.0, DownloadState.PAUSED);
        }))
        .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeDownload(String itemId) {
        // Marks the record DOWNLOADING and emits an event with progress 0.5, whatever the stored
        // progress is.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(s -> Observable.<Ok>create(emitter -> {
                    doAssetAction(itemId, emitter, asset -> {
                        synchronized (DownloadProviderMock.this) {
                            dataManager.updateProgress(itemId, asset.getDownloadProgress(), DownloadState.DOWNLOADING);
                            // startDownloads picks by progress, so it may start an earlier
                            // unfinished record rather than this one.
                            if (dlm == null) {
                                // Pausing cleared dlm, so a resume starts downloading again;
                                // while another asset runs it goes on.
                                startDownloads();
                            }
                        }
                    }, 0.5, DownloadState.DOWNLOADING);
        }))
        .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> pauseAllDownloads() {
        // The DOWNLOADING records are read when this method is called, so the list is fixed before
        // the main-thread body runs.
        return Observable.just(dataManager.getAll(Collections.singletonList(DownloadState.DOWNLOADING), true))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(list -> Observable.<Ok>create(emitter -> {
                    doSafeAction(emitter, () -> {
                        synchronized (DownloadProviderMock.this) {
                            // Stops whichever asset is running before the records are marked, so
                            // no later tick overwrites the PAUSED state with DOWNLOADING.
                            stopDownloads();
                            for (AssetData data : list) {
                                dataManager.updateProgress(data.getId(), data.getDownloadProgress(),
                                        DownloadState.PAUSED);
                            }
                        }
                    });
        }))
        .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeAllDownloads() {
        // The PAUSED records are read at call time, then switched to DOWNLOADING before the queue
        // restarts.
        return Observable.just(dataManager.getAll(Collections.singletonList(DownloadState.PAUSED), true))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(list -> Observable.<Ok>create(emitter -> {
                    doSafeAction(emitter, () -> {
                        synchronized (DownloadProviderMock.this) {
                            for (AssetData data : list) {
                                dataManager.updateProgress(data.getId(), data.getDownloadProgress(),
                                        DownloadState.DOWNLOADING);
                            }
                            startDownloads();
                        }
                    });
        }))
        .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> cancelAllDownloads() {
        // Each DOWNLOADING record captured at call time gets a NOT_DOWNLOADED event with progress
        // 0.0 and is then deleted.
        return Observable.just(dataManager.getAll(Collections.singletonList(DownloadState.DOWNLOADING), true))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(list -> Observable.<Ok>create(emitter -> {
                    doSafeAction(emitter, () -> {
                        synchronized (DownloadProviderMock.this) {
                            stopDownloads();
                            for (AssetData data : list) {
                                if (subscriber != null) {
                                    subscriber.onNext(new DownloadUpdateInfo(data.getId(),
                                            0.0, DownloadState.NOT_DOWNLOADED));
                                }
                                dataManager.remove(data.getId());
                            }
                        }
                    });
        }))
        .subscribeOn(Schedulers.io());
    }

    /**
     * Unknown ids end the emitter with an error and send no update event. Otherwise the update
     * event is sent after doSafeAction returns, whether that emitted Ok or an error. A null state
     * suppresses the event.
     */
    private void doAssetAction(String itemId, ObservableEmitter<Ok> subscriber,
                               AssetUnit action, Double progress, DownloadState state) {
        AssetData data = findForId(itemId);
        if (data != null) {
            doSafeAction(subscriber, () -> action.action(data));
            if (this.subscriber != null && state != null) {
                this.subscriber.onNext(new DownloadUpdateInfo(itemId, progress, state));
            }
        } else {
            subscriber.onError(new Throwable("No download for id = " + itemId));
        }
    }

    /**
     * Only DiceShieldError becomes onError here; on success the emitter gets one Ok and completes.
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
        // Each new subscription overwrites the shared emitter, so only the latest subscriber
        // receives events. doFinally clears the field when a subscription ends or is disposed.
        downloadsObservable = Observable.<DownloadUpdateInfo>create(subscriber ->
                DownloadProviderMock.this.subscriber = subscriber)
                .doFinally(() -> {
                    Log.d(DownloadProviderMock.class.getSimpleName(), "doFinally()");
                    subscriber = null;
                });

        return downloadsObservable;
    }

    @Override
    public Observable<ActionToken> getOfflineActionToken(String id) {
        // Any error from getDownload, such as an unknown id, passes through unchanged. Otherwise
        // the stored offline license is wrapped with the fixed scheme "widevine".
        return getDownload(id)
                .map(data -> new ActionToken("widevine", data.getOfflineLicense()));
    }

    @Override
    public HttpMediaDrmCallback createHttpMediaDrmCallback(String defaultWidevineLicenseServerUrl,
                                                           TransferListener listener) {
        // License requests go through the HTTP data source factory that dlmWrapper builds around
        // the given transfer listener.
        return new HttpMediaDrmCallback(defaultWidevineLicenseServerUrl,
                dlmWrapper.buildHttpDataSourceFactory(listener));
    }

    /**
     * This setter and the setup, header, token and reset methods below have no effect here.
     */
    @Override
    public void setWiFiOnlyDownloads(boolean wiFiOnlyDownloads) {
    }

    @Override
    public void setup(String api, String realm, String key, String deviceId, Map<String, String> headers) {
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
    }

    @Override
    public void addHeaders(Map<String, String> headers) {
    }

    @Override
    public void setToken(String token, Callback callback) {
    }

    @Override
    public void reset() {
    }

    // region Mock Dlm
    private class Dlm {

        String id;
        Disposable subscription;
        Observable<Double> observable;

        /**
         * concatMap subscribes to each one-second delay only after the previous one emits, so the
         * values keep their order one second apart. For example, 0.51 arrives after about 5 s and
         * 1.0 after about 10 s.
         */
        public Dlm(String id) {
            this.id = id;
            observable =
                    Observable.just(Arrays.asList(0.1, 0.15, 0.3, 0.4, 0.51,
                            0.6, 0.7, 0.8, 0.98, 1.0))
                            .flatMapIterable(doubles -> doubles)
                            .concatMap(aDouble -> Observable.just(aDouble)
                                    .delay(1, TimeUnit.SECONDS));
        }

        public void startDownload() {
            Log.d(DownloadProviderMock.class.getSimpleName(), "startDownload() id = " + id);
            // Ticks are handled on the main thread. A tick for a record that has since been
            // deleted is ignored, although the timer keeps running until it is disposed.
            subscription = observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(progress -> {
                        // If the asset is still in Db.
                        if (findForId(id) != null) {
                            dataManager.updateProgress(id, progress, DownloadState.DOWNLOADING);
                            if (progress == 1.0) {
                                Log.d(DownloadProviderMock.class.getSimpleName(), "startDownload() callback " + dataManager.getAll(null, false));
                            }
                            // Echo to the Observable that will inform the UI
                            if (subscriber != null) {
                                // Only the 1.0 tick reports DOWNLOADED; every earlier value
                                // reports DOWNLOADING.
                                subscriber.onNext(new DownloadUpdateInfo(id, progress, progress == 1.0 ?
                                        DownloadState.DOWNLOADED : DownloadState.DOWNLOADING));
                            }
                            // If the download is finished restart the downloads to see if there is anything downloadable
                            if (progress == 1.0) {
                                // Clearing dlm first is required, because startDownloads does
                                // nothing while dlm is non-null.
                                stopDownloads();
                                startDownloads();
                            }
                        }
                    });
        }

        /**
         * Safe to call more than once, because a null subscription is skipped.
         */
        public void stopDownload() {
            if (subscription != null) {
                subscription.dispose();
            }
            subscription = null;
        }
    }
    // endregion
}
