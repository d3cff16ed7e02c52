/*
 * Turns ExoPlayer download events into app-level DownloadState updates, which concrete subclasses
 * receive through handleDownloadStateUpdate, and sends download commands through DownloadService.
 * Listener callbacks report state changes. A main-thread handler polls running downloads about
 * once a second while the manager is busy, so progress is reported between state changes. A
 * NetworkGuard, active only in Wi-Fi-only mode, calls onWiFiStatusChanged, which pauses or resumes
 * every download. setDownloadCapabilities stores the flag that both startDownloadCmd and
 * hasDownloadCapabilities read.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

abstract class AbstractDownloadProvider
    implements DownloadProvider, NetworkGuard.Listener
{
    private static final String TAG = AbstractDownloadProvider.class.getSimpleName();

    /**
     * ExoPlayer treats stop reason 0 as "not stopped"; any nonzero reason, here 1, keeps a single
     * download stopped until it is cleared back to 0.
     */
    private static final int STOP_REASON_NONE = 0;
    private static final int STOP_REASON_PAUSED = 1;

    protected final Context context;
    private final DownloadManager dlm;
    private final NetworkGuard networkGuard;
    private final Handler handler;

    AbstractDownloadProvider(Context context) {
        this.context = context.getApplicationContext();
        this.dlm = DlmWrapper.getInstance(context).getDownloadManager();

        // Each tick (message 0) reports only downloads in STATE_DOWNLOADING and then re-arms
        // itself through kickHandler, so polling continues until the manager goes idle.
        this.handler = new Handler(Looper.getMainLooper(), message -> {
            for (Download download : dlm.getCurrentDownloads()) {
                if (download.state == Download.STATE_DOWNLOADING) {
                    handleTaskStateUpdate(download);
                }
            }
            kickHandler();
            return true;
        });

        dlm.addListener(new DownloadManager.Listener() {
            @Override
            public void onInitialized(DownloadManager downloadManager) {
                //unused
            }

            @Override
            public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
                // A state change is reported at once, then the polling tick is restarted so
                // progress keeps flowing.
                handleTaskStateUpdate(download);
                kickHandler();
            }

            @Override
            public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
                // A removed download is reported as NOT_DOWNLOADED with zero progress and no
                // error.
                handleDownloadStateUpdate(
                        download.request.id,
                        DownloadState.NOT_DOWNLOADED,
                        0D,
                        null
                );
            }

            @Override
            public void onIdle(DownloadManager downloadManager) {
                // No ticks are needed once idle. If Wi-Fi-only mode left nothing queued, the guard
                // is stopped and a global pause is lifted, so it does not outlast the queue.
                handler.removeMessages(0);
                if (networkGuard.isStarted() && !hasQueuedDownloads()) {
                    networkGuard.stop();
                    if (dlm.getDownloadsPaused()) {
                        resumeAllDownloadsCmd();
                    }
                }
            }

            @Override
            public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int notMetRequirements) {
                //unused
            }
        });

        // The listener above reads networkGuard only when a callback runs, so it refers to this
        // instance.
        networkGuard = new NetworkGuard(context, this);
    }

    private boolean hasQueuedDownloads() {
        // Only queued downloads count. A failed index read is logged and treated as "none queued",
        // which lets onIdle stop the guard.
        try (DownloadCursor downloads = dlm.getDownloadIndex().getDownloads(Download.STATE_QUEUED)) {
            return downloads.getCount() > 0;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void kickHandler() {
        // Clearing first keeps at most one pending tick, however often state changes arrive.
        handler.removeMessages(0);
        if (!dlm.isIdle()) {
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            Log.d(TAG, "There are no active downloads");
        }
    }

    boolean downloadOnPause() {
        return dlm.getDownloadsPaused();
    }

    boolean hasDownloadCapabilities() {
        // True unless Wi-Fi-only mode is on and the guard reports no Wi-Fi.
        return !wifiOnlyDownloads || networkGuard.getWiFiAvailable();
    }

    private boolean wifiOnlyDownloads;
    void setDownloadCapabilities(boolean wifiOnlyDownloads) {
        this.wifiOnlyDownloads = wifiOnlyDownloads;
        // Turning Wi-Fi-only off also resumes a global pause, whether it came from losing Wi-Fi or
        // from pauseAllDownloadsCmd.
        if (wifiOnlyDownloads) {
            networkGuard.start();
        } else {
            networkGuard.stop();
            if (dlm.getDownloadsPaused()) {
                resumeAllDownloadsCmd();
            }
        }
    }

    void startDownloadService() {
        try {
            // Starting a background service can throw IllegalStateException on newer Android
            // versions; the fallback starts it in the foreground instead.
            com.google.android.exoplayer2.offline.DownloadService.start(
                    context,
                    DownloadService.class);
        }
        catch (IllegalStateException e) {
            com.google.android.exoplayer2.offline.DownloadService.startForeground(
                    context,
                    DownloadService.class);
        }
    }

    void startDownloadCmd(String id, Uri url) {
        if (wifiOnlyDownloads) {
            networkGuard.start();
        }
        // The request is marked as a DASH manifest, and its id is stored as the request data in
        // the platform default charset. The final false asks the service not to come to the
        // foreground.
        DownloadRequest request = new DownloadRequest.Builder(id, url)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setData(id.getBytes())
                .build();
        com.google.android.exoplayer2.offline.DownloadService.sendAddDownload(
                context,
                DownloadService.class,
                request,
                false);
    }

    void stopDownloadCmd(String id, Uri url) {
        com.google.android.exoplayer2.offline.DownloadService.sendRemoveDownload(
                context,
                DownloadService.class,
                id,
                false);
    }

    void pauseDownloadCmd(String id) {
        // This stops only this download, by giving it the nonzero paused reason. The global pause
        // flag is left unchanged.
        com.google.android.exoplayer2.offline.DownloadService.sendSetStopReason(
                context,
                DownloadService.class,
                id,
                STOP_REASON_PAUSED,
                false);
    }

    void resumeDownloadCmd(String id) {
        com.google.android.exoplayer2.offline.DownloadService.sendSetStopReason(
                context,
                DownloadService.class,
                id,
                STOP_REASON_NONE,
                false);
    }

    void pauseAllDownloadsCmd() {
        com.google.android.exoplayer2.offline.DownloadService.sendPauseDownloads(
                context,
                DownloadService.class,
                false);
    }

    void resumeAllDownloadsCmd() {
        com.google.android.exoplayer2.offline.DownloadService.sendResumeDownloads(
                context,
                DownloadService.class,
                false);
    }

    private void handleTaskStateUpdate(Download download) {
        String id = download.request.id;
        float percent = download.getPercentDownloaded();
        // Converts ExoPlayer's 0–100 percentage to a 0–1 fraction, for example 42.5 becomes 0.425.
        // An unknown or negative percentage becomes 0.
        Double progress = percent > 0F ? percent / 100F : 0D;
        DownloadState state = DownloadState.NOT_DOWNLOADED;
        Throwable throwable = null;
        switch (download.state) {
            // Queued downloads are shown as PAUSED as well as stopped ones. Any state not listed,
            // such as removing, stays NOT_DOWNLOADED.
            case Download.STATE_QUEUED:
            case Download.STATE_STOPPED:
                state = DownloadState.PAUSED;
                break;
            case Download.STATE_DOWNLOADING:
                state = DownloadState.DOWNLOADING;
                break;
            case Download.STATE_COMPLETED:
                state = DownloadState.DOWNLOADED;
                break;
            case Download.STATE_FAILED:
                state = DownloadState.ERROR;
                // No cause comes with the Download object, so a failure carries a bare
                // IllegalStateException.
                throwable = new IllegalStateException();
                break;
            case Download.STATE_RESTARTING:
                state = DownloadState.DOWNLOADING;
                break;
        }

        handleDownloadStateUpdate(
                id,
                state,
                progress,
                throwable
        );
    }

    abstract void handleDownloadStateUpdate(
            String assetId,
            DownloadState downloadState,
            Double downloadProgress,
            Throwable throwable
    );

    @Override
    public void onWiFiStatusChanged(boolean wifiAvailable) {
        // These use the manager-wide pause flag, separate from the per-download stop reasons, so
        // individually paused downloads stay paused after a resume.
        if (!wifiAvailable) {
            pauseAllDownloadsCmd();
        } else {
            resumeAllDownloadsCmd();
        }
    }
}
