/*
 * Polls a StatsProvider every STATS_REFRESH_MILLIS on an Android Handler and pushes a multi-line
 * text report plus the stream session ID to the attached view. start posts the first refresh at
 * once, and each callback then schedules the next. pause removes the pending refresh and resume
 * posts one immediately if none is queued. stop discards the handler, so isStarted turns false.
 */
package com.telrorix.player.presenter;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.telrorix.player.entity.PlayerStats;
import com.telrorix.player.statistics.StatsProvider;

import java.text.DateFormat;
import java.util.Date;

public class DceStatsPresenter {
    private static final int STATS_REFRESH_MILLIS = 1000;
    private final StatsProvider provider;
    private Handler handler;
    private StatsView view;

    public DceStatsPresenter(StatsProvider dataProvider) {
        this.provider = dataProvider;
    }

    public void setView(StatsView view) {
        this.view = view;
    }

    public void start() {
        stop();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Without a view the report is not built, but the loop keeps rescheduling, so a
                // view set later starts receiving data on the next tick.
                if (view != null) {
                    Pair<String, String> data = createPlayerData();
                    view.updateData(data.first, data.second);
                }
                handler.sendEmptyMessageDelayed(0, STATS_REFRESH_MILLIS);
                return true;
            }
        });
        // The first report is sent with no delay, so the view fills in immediately rather than
        // after one second.
        handler.sendEmptyMessage(0);
    }

    private Pair<String, String> createPlayerData() {
        PlayerStats stats = provider.getPlayerStats();

        String info = "";

        info += "Uri: " + stats.getUri();
        info += "\n";
        // A load time of 0 is formatted as the epoch date rather than omitted.
        info += "Load time: " + DateFormat.getDateTimeInstance().format(new Date(stats.getLoadedTimeMs()));
        info += "\n";
        info += "\n";
        info += "Download speed: " + formatBits(stats.getBitrateEstimate()) + "ps";
        info += "\n";
        info += "Data downloaded: " + formatBytes(stats.getTotalBytes());
        info += "\n";
        info += "\n";
        // Integer division truncates, so 2999 ms shows as 2 s.
        info += "Playback time: " + (stats.getPlaybackTime() / 1000) + " s";
        info += "\n";
        info += "Frames dropped: " + stats.getDroppedFrames();
        info += "\n";
        info += "\n";
        info += "Total buffered duration: " + (stats.getTotalBufferedDurationMs() / 1000) + " s";
        info += "\n";
        info += "\n";
        info += "Player size: "
                + String.format("[%d, %d]", stats.getSurfaceWidth(), stats.getSurfaceHeight());
        info += "\n";
        info += "Video size: "
                + String.format("[%d, %d]", stats.getVideoWidth(), stats.getVideoHeight());
        info += "\n";
        info += "\n";
        info += "Last event time: "
                + DateFormat.getDateTimeInstance().format(new Date(stats.getLastEventTimeMs()));
        info += "\n";
        info += "\n";
        info += "Stream session ID: " + stats.getStreamSessionId();
        info += "\n";

        // The session ID is returned both inside the report text and separately, letting the view
        // use it on its own.
        return Pair.create(info, stats.getStreamSessionId());
    }

    private String formatBits(long bits) {
        // Units are decimal and thresholds strict. 2_500_000 gives "2.50 Mb", shown as "2.50 Mbps"
        // after the caller's suffix, while exactly 1000 stays "1000 b".
        if (bits > 1000_000_000) {
            return String.format("%.2f Gb", bits / 1000f / 1000f / 1000f);
        } else if (bits > 1000_000) {
            return String.format("%.2f Mb", bits / 1000f / 1000f);
        } else if (bits > 1000) {
            return String.format("%.2f Kb", bits / 1000f);
        } else {
            return String.format("%d b", bits);
        }
    }

    /**
     * Same decimal scheme as formatBits with byte units, so 1_500 bytes shows as "1.50 KB".
     */
    private String formatBytes(long bytes) {
        if (bytes > 1000_000_000) {
            return String.format("%.2f GB", bytes / 1000f / 1000f / 1000f);
        } else if (bytes > 1000_000) {
            return String.format("%.2f MB", bytes / 1000f / 1000f);
        } else if (bytes > 1000) {
            return String.format("%.2f KB", bytes / 1000f);
        } else {
            return String.format("%d B", bytes);
        }
    }

    public void stop() {
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
    }

    public void pause() {
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    public void resume() {
        if (handler != null && !handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
        }
    }

    public boolean isStarted() {
        return handler != null;
    }

    /**
     * Stays false while paused even though isStarted is true, because no refresh is queued.
     */
    public boolean isRunning() {
        return handler != null && handler.hasMessages(0);
    }

    /**
     * UI interface
     */
    public interface StatsView {

        /**
         * data is the full report text; streamSessionId is the same ID that appears in its last
         * line.
         */
        void updateData(String data, String streamSessionId);
    }
}
