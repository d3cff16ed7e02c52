/*
 * Shows a playlist as a horizontal list backed by PlayListData and highlights the current item.
 * setPlaylistData either passes new data to the existing adapter, which sends per-item change
 * notices from a diff, or installs a new adapter. It then registers a data listener that redraws
 * the old and new current rows and scrolls to the current one. Binding a loading-indicator row
 * asks the listener for more items. The title fades out and in on request.
 */
package com.telrorix.player.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.player.common.Logger;
import com.telrorix.player.common.Utils;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.util.Util;

public class DcePlayListWidget extends LinearLayout {

    private TextView titleTextView;
    private RecyclerView playlistListView;
    private LinearLayoutManager layoutManager;

    public DcePlayListWidget(Context context) {
        super(context);
    }

    public DcePlayListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_play_list_widget, this);
        titleTextView = findViewById(R.id.dce_playlist_title_view);
        playlistListView = findViewById(R.id.dce_playlist_list_view);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        playlistListView.setLayoutManager(layoutManager);

        applyTranslations();
    }

    public DcePlayListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true when the existing adapter was updated and false when a new adapter was
     * installed.
     */
    public boolean setPlaylistData(final PlayListData data, DcePlayListListener listener) {
        boolean updated = false;
        if (playlistListView.getAdapter() != null && playlistListView.getAdapter() instanceof DcePlayListAdapter) {
            ((DcePlayListAdapter) playlistListView.getAdapter()).updateData(data, listener);
            updated = true;
        } else {
            playlistListView.setAdapter(new DcePlayListAdapter(data, listener));
            playlistListView.getAdapter().notifyDataSetChanged();
        }

        if (data != null) {
            data.register(new PlayListData.PlayListDataListener() {
                @Override
                public void onCurrentChanged(int oldPosition, int newPosition) {
                    Logger.d("TEST", "playlist position changed from " + oldPosition + " to " + newPosition);
                    // Both the old and the new row are redrawn so the selected highlight moves; an
                    // offset of 0 puts the new current row at the list's start edge.
                    playlistListView.getAdapter().notifyItemChanged(oldPosition);
                    playlistListView.getAdapter().notifyItemChanged(newPosition);
                    layoutManager.scrollToPositionWithOffset(newPosition, 0);
                }

                @Override
                public void onScrollToPosition(int newPosition) {
                    layoutManager.scrollToPositionWithOffset(newPosition, 0);
                }
            });
        }

        // A current index of 0 triggers no scroll.
        if (data != null && data.getCurrent() > 0) {
            data.scrollListToPosition(data.getCurrent());
        }

        return updated;
    }

    public void hideTitle() {
        // Fades over 300 ms and then sets INVISIBLE, so the title keeps its space in the layout.
        titleTextView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                titleTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showTitle() {
        // Visibility is set when the animation starts, so the fade-in can be seen.
        titleTextView.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                titleTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void applyTranslations() {
        titleTextView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_playlist_title));
    }

    public boolean hasData() {
        RecyclerView.Adapter adapter = playlistListView.getAdapter();
        // True only when an adapter is set and it reports at least one item.
        return adapter != null && adapter.getItemCount() > 0;
    }

    private class DcePlayListAdapter extends RecyclerView.Adapter {

        private PlayListData data;
        private DcePlayListListener listener;

        public DcePlayListAdapter(PlayListData data, DcePlayListListener listener) {
            this.data = data;
            this.listener = listener;
        }

        /**
         * Null data is ignored and the old list stays. An adapter with no data takes the new data
         * whole with a full refresh; otherwise changes are reported item by item.
         */
        public void updateData(PlayListData newData, DcePlayListListener listener) {
            if (newData == null) {
                return;
            }
            if (data == null) {
                data = newData;
                this.listener = listener;
                notifyDataSetChanged();
                return;
            }
            // The diff is computed while data still holds the old list, before it is replaced
            // below.
            PlayListData.PlayListDataUpdateInfo updateInfo = data.calculateUpdateInfo(newData);
            // keep the currently played item selected if it is still in the new list
            int currentPosition = 0;
            // The current item is looked up by id in the new list. If the current item now sits at
            // index 1 after being at index 3, currentPosition becomes 1; if it is not found,
            // currentPosition stays 0.
            PlayListItem current = data.getElement(data.getCurrent());
            if (current != null) {
                String currentId = current.getId();
                for (int i = 0; i < newData.getSize(); i++) {
                    if (Util.areEqual(currentId, newData.getElement(i).getId())) {
                        currentPosition = i;
                        break;
                    }
                }
            }
            data = newData;
            // The index found above is given to the new data through setCurrentIfNotSet.
            data.setCurrentIfNotSet(currentPosition);
            for (int i = 0; i < updateInfo.updatedIndexes.size(); i++) {
                notifyItemChanged(updateInfo.updatedIndexes.get(i));
            }
            // More than one removal is reported as a single range that starts at the first listed
            // index; removed indexes [4, 5, 6] become a range at 4 of size 3. A single index, or
            // none, goes through the loop.
            if (updateInfo.removedIndexes.size() > 1) {
                notifyItemRangeRemoved(updateInfo.removedIndexes.get(0), updateInfo.removedIndexes.size());
            } else {
                for (int i = updateInfo.removedIndexes.size() - 1; i >= 0; i--) {
                    notifyItemRemoved(updateInfo.removedIndexes.get(i));
                }
            }
            // Insertions follow the same rule; added indexes [7, 8] become a range at 7 of size 2.
            if (updateInfo.addedIndexes.size() > 1) {
                notifyItemRangeInserted(updateInfo.addedIndexes.get(0), updateInfo.addedIndexes.size());
            } else {
                for (int i = updateInfo.addedIndexes.size() - 1; i >= 0; i--) {
                    notifyItemInserted(updateInfo.addedIndexes.get(i));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dce_play_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // A null element leaves the holder showing whatever it showed before.
            final PlayListItem item = data.getElement(position);
            if (item == null) {
                return;
            }
            // The request fires each time the loading-indicator row is bound, which includes every
            // rebind.
            if (item.getType() == VideoType.LOADING_INDICATOR && listener != null) {
                listener.onMoreItemsRequired();
            }
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bind(item);
                // Adds a two-digit index suffix to the description; position 7 gives "_07".
                holder.itemView.setContentDescription(getResources().getString(R.string.playlist_item) + String.format("_%02d", position));
                // The click reports the position this row had when it was bound.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemClicked(position);
                        }
                    }
                });
                if (position == data.getCurrent()) {
                    Logger.d("TEST", "onBindViewHolder current position is: " + position);
                } else {
                    Logger.d("TEST", "onBindViewHolder position is: " + position);
                }
                // Only the row at the current index is marked as selected.
                holder.itemView.setSelected(position == data.getCurrent());
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Removes the click listener from a recycled row until it is bound again.
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            // A null data object counts as zero items.
            return data != null ? data.getSize() : 0;
        }
    }

    public interface DcePlayListListener {
        void onItemClicked(int position);
        void onMoreItemsRequired();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final SimpleDraweeView image;
        private final TextView playTime;
        private final TextView live;
        private final ProgressBar progressBar;
        private final TextView label;

        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.dce_playlist_item_title);
            image = view.findViewById(R.id.dce_playlist_item_image);
            playTime = view.findViewById(R.id.dce_playlist_item_play_time);
            live = view.findViewById(R.id.dce_playlist_item_live);
            progressBar = view.findViewById(R.id.dce_playlist_item_progress_bar);
            label = view.findViewById(R.id.dce_playlist_item_label);
        }

        public void bind(PlayListItem data) {
            // Null data clears the image, title and time and sets both progress values to 0.
            image.setImageURI(data != null ? createPlaylistImageUrl(data.getImageUri()) : null);
            title.setText(data != null ? data.getTitle() : null);
            playTime.setText(data != null ? DateUtils.formatElapsedTime(data.getDuration()) : null);
            // Duration and resume position share the seconds unit that formatElapsedTime expects;
            // a duration of 600 with a resume position of 150 fills a quarter of the bar.
            progressBar.setMax(data != null ? data.getDuration() : 0);
            progressBar.setProgress(data != null ? data.getResumePosition() : 0);
            label.setText("");

            live.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_live_badge_text));
            boolean isLive = data != null && data.getType() == VideoType.LIVE;
            // Live items show the live badge in place of the play time; every other item hides the
            // badge and shows the time.
            live.setVisibility(isLive ? View.VISIBLE : View.GONE);
            playTime.setVisibility(isLive ? View.GONE : View.VISIBLE);
        }

        private String createPlaylistImageUrl(final String uri) {
            int size = Math.max(Utils.getScreenHeight(), Utils.getScreenWidth()) / 2;
            return Utils.modifyImageUrl(uri, size);
        }
    }
}
