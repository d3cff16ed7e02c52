/*
 * Stores downloaded-asset records in the default Realm, looking each record up by its "id" field.
 * Each write opens the default instance, runs one transaction and closes it. Each update changes
 * only the first matching record, and does nothing when there is none. Public methods are
 * synchronized on the manager, so writes from one instance run one at a time.
 */
package com.telrorix.shield.downloads;

import android.content.Context;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AssetDataManager {

    /**
     * The default configuration must be set before any getDefaultInstance call here. Building
     * another manager replaces it.
     */
    AssetDataManager(Context context) {
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .build();
        Realm.setDefaultConfiguration(config);
    }

    public synchronized void add(
            final String id,
            final String title,
            final String extraData,
            final String url,
            final String localFileUri,
            final String language,
            final String quality,
            final Double downloadProgress,
            final Long expiryDate,
            final String downloadId
    ) {
        executeTransaction(realm -> {
            // createObject is called without a key, so add never checks for an existing record
            // with the same id. Duplicates can exist, and later lookups act on the first one.
            AssetData assetData = realm.createObject(AssetData.class);
            assetData.setId(id);
            assetData.setTitle(title);
            assetData.setExtra(extraData);
            assetData.setUrl(url);
            assetData.setLocalFileUri(localFileUri);
            assetData.setLanguage(language);
            assetData.setQuality(quality);
            assetData.setDownloadProgress(downloadProgress);
            assetData.setExpiryDate(expiryDate);
            assetData.setDownloadId(downloadId);
        });
    }

    synchronized void remove(String assetId) {
        executeTransaction(realm -> {
            RealmResults<AssetData> results = findAll(realm, assetId);
            if (results.iterator().hasNext()) {
                // Deletes only the first match; other records with the same id remain.
                results.deleteFirstFromRealm();
            }
        });
    }

    synchronized List<AssetData> getAll(List<DownloadState> states, boolean unmanaged) {
        List<AssetData> list = new ArrayList<>();

        String[] stateNames = null;
        // A null list means no filter. Each state is matched by its enum name, as stored in the
        // "downloadState" field.
        if (states != null) {
            stateNames = new String[states.size()];
            for (int i = 0; i < states.size(); i++) {
                stateNames[i] = states.get(i) != null ? states.get(i).name() : null;
            }
        }

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AssetData> query = realm.where(AssetData.class);
        if (stateNames != null) {
           query = query.in("downloadState", stateNames);
        }
        RealmResults<AssetData> data = query.findAll();

        // Unmanaged copies can be used after the instance is closed. Managed results stay tied to
        // the still-open instance, which the caller then depends on.
        for (AssetData assetData : data) {
            if (unmanaged)
                list.add(realm.copyFromRealm(assetData));
            else
                list.add(assetData);
        }
        // Managed objects need the instance open; copies do not.
        if (unmanaged)
            realm.close();
        return list;
    }

    void updateExpiryDate(String assetId, Long newExpiryDate) {
        // Runs under the lock by delegating to the synchronized overload. A null play time leaves
        // the stored value unchanged.
        updateExpiryDate(assetId, newExpiryDate, null);
    }

    synchronized void updateExpiryDate(String assetId,
                                       Long newExpiryDate,
                                       Long playTimeUpdate)
    {
        executeTransaction(realm ->
        {
            RealmResults<AssetData> data = findAll(realm, assetId);
            // The loop with break updates at most the first record for this id.
            for (AssetData assetData : data) {
                assetData.setExpiryDate(newExpiryDate);
                if (playTimeUpdate != null) {
                    assetData.setPlayTime(playTimeUpdate);
                }
                break;
            }
        });
    }

    synchronized void updateProgress(String assetId, Double newProgress, DownloadState newState) {
        executeTransaction(realm ->
        {
            RealmResults<AssetData> data = findAll(realm, assetId);
            for (AssetData assetData : data) {
                assetData.setDownloadProgress(newProgress);
                assetData.setDownloadState(newState);
                break;
            }
        });
    }

    synchronized void updateLicense(String assetId, String offlineLicense) {
        executeTransaction(realm ->
        {
            RealmResults<AssetData> data = findAll(realm, assetId);
            for (AssetData assetData : data) {
                assetData.setOfflineLicense(offlineLicense);
                break;
            }
        });
    }

    synchronized void updateExtra(String assetId, String extra) {
        executeTransaction(realm ->
        {
            RealmResults<AssetData> data = findAll(realm, assetId);
            for (AssetData assetData : data) {
                assetData.setExtra(extra);
                break;
            }
        });
    }

    synchronized void updateImagesAndSubtitles(String assetId, Map<String, String> images, Map<String, String> subtitles) {
        executeTransaction(realm ->
        {
            RealmResults<AssetData> data = findAll(realm, assetId);
            for (AssetData assetData : data) {
                // Both maps are stored as JSON strings.
                assetData.setImages(new Gson().toJson(images));
                assetData.setSubtitles(new Gson().toJson(subtitles));
                break;
            }
        });
    }

    /**
     * Runs the transaction on a default Realm instance that is closed afterwards.
     */
    private void executeTransaction(Realm.Transaction transaction) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction);
        }
    }

    private RealmQuery<AssetData> query(Realm realm, String id) {
        // Matches the "id" field exactly; a null id is passed straight to the query.
        return realm.where(AssetData.class).equalTo("id", id);
    }

    private RealmResults<AssetData> findAll(Realm realm, String id) {
        return query(realm, id).findAll();
    }
}
