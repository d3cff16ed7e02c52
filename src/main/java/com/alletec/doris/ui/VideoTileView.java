/*
 * Shows one video tile: a thumbnail loaded over HTTP by Picasso, with a title and subtitle. Each
 * constructor chains to the four-argument one, which sets up the image loader on first use,
 * inflates the tile's layout as a child of itself and caps the thumbnail size. setVideoTile stores
 * the tile, fills in the text at once and starts the thumbnail load. When the image arrives, the
 * load callback narrows both text views to the image's shown width.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.databinding.VideoTileViewBinding;
import com.alletec.doris.ui.entity.VideoTile;
import com.google.android.exoplayer2.util.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class VideoTileView extends ConstraintLayout {
    private static final String TAG = "VideoTileView";
    private static final int THUMBNAIL_IMAGE_VIEW_MAX_WIDTH = 500;
    private static final int THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT = 200;
    /**
     * Static, so every tile reuses one Picasso. It is built from the application context, so it
     * does not keep the first tile's activity alive.
     */
    private static Picasso sharedPicasso;
    private final Picasso picasso;

    private VideoTileViewBinding binding;
    private VideoTile videoTile;
    private Bitmap currentBitmap;
    private String currentThumbnailUrl = "";

    /**
     * Shared by every load on this tile. On success Picasso has already set the drawable, so its
     * intrinsic size is that of the loaded image.
     */
    private Callback imageLoadedCallback = new Callback() {
        @Override
        public void onSuccess() {
            // Scales the image to the 200-pixel height cap while keeping its aspect ratio. For a
            // 400 by 300 image the ratio is about 1.33, and the text width becomes 266.
            float ratio = (float) binding.thumbnailImageView.getDrawable().getIntrinsicWidth()
                    / binding.thumbnailImageView.getDrawable().getIntrinsicHeight();
            int width = (int) (ratio * THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT);
            binding.titleTextView.setMaxWidth(width);
            binding.subtitleTextView.setMaxWidth(width);
        }

        @Override
        public void onError(Exception e) {
            // Only logs, so the text widths keep whatever values they had before.
            Log.e(TAG, e.getMessage());
        }
    };

    public VideoTileView(@NonNull Context context) {
        this(context, null);
    }

    public VideoTileView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTileView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoTileView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // The first tile builds the client and Picasso instance that all tiles share, so their
        // threads are started once.
        if (sharedPicasso == null) {
            OkHttpClient client = createBuilderWithTrustManager().build();
            sharedPicasso = new Picasso
                    .Builder(context.getApplicationContext())
                    .loggingEnabled(false)
                    .listener((picasso, uri, exception) -> {
                        // Fires for a failed load on any tile, not just the one that built the
                        // client.
                        Log.e(TAG, "uri was {" + uri + "} and exception = " + exception, exception);
                    })
                    .downloader(new OkHttp3Downloader(client))
                    .build();
        }
        picasso = sharedPicasso;
        // Attaches the inflated layout as a child of this tile, so the tile wraps the layout's own
        // root.
        binding = VideoTileViewBinding.inflate(LayoutInflater.from(context), this, true);
        // Child views never take focus, so the whole tile acts as one focus target.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        videoTile = null;
        binding.thumbnailImageView.setMaxWidth(THUMBNAIL_IMAGE_VIEW_MAX_WIDTH);
        binding.thumbnailImageView.setMaxHeight(THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT);
    }

    public VideoTile getVideoTile() {
        return videoTile;
    }

    /**
     * Expects a non-null tile, since its getters are called directly. The text appears at once,
     * while the thumbnail and the text widths follow later through the callback.
     */
    public void setVideoTile(VideoTile videoTile) {
        this.videoTile = videoTile;
        picasso
            .load(videoTile.getThumbnailUrl())
            .into(binding.thumbnailImageView, imageLoadedCallback);
        binding.thumbnailImageView.getMeasuredWidth();
        binding.titleTextView.setText(videoTile.getTitle());
        binding.subtitleTextView.setText(videoTile.getSubtitle());
    }

    private OkHttpClient.Builder createBuilderWithTrustManager() {
        // Uses the platform's default certificate and hostname verification
        return new OkHttpClient.Builder();
    }
}
