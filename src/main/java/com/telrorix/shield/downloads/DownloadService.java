/*
 * Runs ExoPlayer's download service on the manager that DlmWrapper returns, adding only that
 * manager, no scheduler and one foreground notification. The base class handles the foreground
 * state and calls getForegroundNotification again with the current downloads at its default update
 * interval.
 */
package com.telrorix.shield.downloads;

import android.app.Notification;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.telrorix.shield.downloads.manager.DlmWrapper;

import java.util.List;

/**
 * Runs the app's downloads in the foreground, with a progress notification, through the download
 * manager the download provider listens to.
 */
public class DownloadService extends com.google.android.exoplayer2.offline.DownloadService {

    private static final int FOREGROUND_NOTIFICATION_ID = 4710;
    private static final String CHANNEL_ID = "downloads";

    public DownloadService() {
        // Passing 0 as the description resource gives the channel no description.
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
                R.string.download_channel_name, 0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return DlmWrapper.getInstance(this).getDownloadManager();
    }

    @Nullable
    @Override
    protected Scheduler getScheduler() {
        // With no scheduler, nothing outside the process restarts the service when download
        // requirements are met again.
        return null;
    }

    /**
     * The progress of the running downloads together.
     */
    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        float percent = 0;
        int downloading = 0;
        for (Download download : downloads) {
            // Only downloads in progress with a known percentage enter the average.
            if (download.state == Download.STATE_DOWNLOADING && download.getPercentDownloaded() != C.PERCENTAGE_UNSET) {
                percent += download.getPercentDownloaded();
                downloading++;
            }
        }
        // The bar shows the mean of those percentages; for example, 20 and 60 give 40. When none
        // are counted, the bar is indeterminate at 0.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(getString(R.string.download_channel_name))
                .setProgress(100, downloading == 0 ? 0 : (int) (percent / downloading), downloading == 0)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
