package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.drm.entity.ActionToken;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.TransferListener;

import io.reactivex.Observable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Public download API. Operations return Observables that emit Ok on success or signal an error.
 */
public interface DownloadProvider {

    /**
     * Call this method to setup the DownloadProvider
     *
     * @param baseUrl Root url for api
     * @param appId App/customer id
     * @param assetId Content id
     * @param authToken JWT to authorize api requests
     * @param headers Headers to include in api requests
     *
     */
    void setup(String baseUrl, String appId, String assetId, String authToken, Map<String, String> headers);

    /**
     * Call this method to set additional request headers
     *
     * @param headers Headers to include in api requests and drm requests
     *
     */
    void addHeaders(Map<String, String> headers);

    /**
     * Call this method to overwrite request headers
     *
     * @param headers Headers to include in api requests and drm requests
     *
     */
    void setHeaders(Map<String, String> headers);

    /**
     * Call this method to create an HttpMediaDrmCallback.
     * The callback is used to perform Widevine exchanges over http.
     *
     * @param transferListener Listener notified of data transfers
     *
     * @return HttpMediaDrmCallback instance
     */
    HttpMediaDrmCallback createHttpMediaDrmCallback(String assetId, TransferListener transferListener);

    /**
     * Call this method to renew an expiring or expired asset offline license
     *
     * @param assetId License id
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> renewLicense(String assetId);

    /**
     * Fetches the action token used for offline work on the given asset.
     */
    Observable<ActionToken> getOfflineActionToken(final String assetId);

    /**
     * Call this method to download an asset offline
     *
     * @param assetSpec Snapshot of the asset to be downloaded offline
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> addDownload(AssetSpec assetSpec);

    /**
     * Call this method to download an asset offline
     *
     * @param assetId Content Id
     * @param quality Asset quality to download
     * @param language Asset language to download
     * @param mimeType Mime type of the asset to download
     * @param contentUri Where to download the asset from
     * @param headers Additional headers to fetch the asset
     * @param downloadId A name that identifies the download task
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> addDownload(
            String assetId,
            VideoQuality quality,
            Locale language,
            String mimeType,
            String contentUri,
            String downloadPath,
            Map<String, String> headers,
            String downloadId);

    /**
     * Replaces the caller-defined extra data stored with an asset.
     */
    Observable<Ok> updateExtraData(final String assetId, final String extraData);

    /**
     * Call this method to renew an expiring or expired asset offline license
     *
     * @param assetSpec Snapshot of the asset with extended license to be renewed
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> renewLicense(AssetSpec assetSpec);

    /**
     * Call this method to check connectivity status and authorize further calls
     */
    void setToken(String token, final Callback callback);

    /**
     * Returns the provider to its state before setup.
     */
    void reset();

    /**
     * Call this method to refresh asset offline license expiration date. Must be done when
     * resuming or prior to playing an asset download. Refreshing the expiration date will update
     * the counters with which the expiry date interval will be enforced.
     *
     * @param assetId Licence Id
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> refreshExpiryDate(String assetId);

    /**
     * Call this method to remove an asset download
     *
     * @param assetId Content id to remove
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> removeDownload(String assetId);

    /**
     * Call this method to set whether or not downloads require of a wifi connection
     *
     * @param wifiOnly Defaults to false
     */
    void setWiFiOnlyDownloads(boolean wifiOnly);

    /**
     * Call this method to pause an asset download
     *
     * @param assetId Content id to pause
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> pauseDownload(String assetId);

    /**
     * Call this method to resume an asset download
     *
     * @param assetId Content id to resume
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> resumeDownload(String assetId);

    /**
     * Call this method to pause all download tasks
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> pauseAllDownloads();

    /**
     * Call this method to resume all download tasks
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> resumeAllDownloads();

    /**
     * Call this method to cancel all download tasks
     *
     * @return Ok instance if there is success, error otherwise
     */
    Observable<Ok> cancelAllDownloads();

    /**
     * Call this method to get download progress
     *
     * @return observable instance that will be fired when there is an update
     */
    Observable<DownloadUpdateInfo> getDownloadsObservable();

    /**
     * Call this method to get a filtered list of downloads
     *
     * @param downloadState if null, all asset will be provided
     *
     * @return observable instance that will be fired when there is an update
     */
    Observable<List<AssetData>> getDownloads(DownloadState downloadState);

    /**
     * Call this method to get information about any asset (or its progress state) to the
     * provider database
     *
     * @return observable instance that will be fired when there is an update
     */
    Observable<AssetData> getDownload(String assetId);

    /**
     * Call this method to get a list of downloads
     *
     * @return observable instance that will be fired when there is an update
     */
    Observable<List<AssetData>> getAllDownloads();

    /**
     * Tells the host app that the auth token is no longer valid so it can supply a new one through
     * setToken.
     */
    interface Callback {
        void onTokenExpired();
    }
}
