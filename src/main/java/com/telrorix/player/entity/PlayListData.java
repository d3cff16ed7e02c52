/*
 * Holds a playlist's items, the current index and whether more items can be loaded, and notifies
 * one registered listener when the current index changes or a scroll is requested. When more items
 * exist, the constructor appends a loading placeholder to the caller's list, so sizes and indexes
 * include it. calculateUpdateInfo compares this list with a newer one position by position and
 * returns added, removed and changed indexes for the caller to apply.
 */
package com.telrorix.player.entity;

import java.util.ArrayList;
import java.util.List;

public class PlayListData {
	public static int UNDEFINED_CURRENT_INDEX = -1001;

	private List<PlayListItem> data;
	private int current;
	private boolean hasMore;

	private PlayListDataListener listener;

	public PlayListData(final List<PlayListItem> data, final int current, final boolean hasMore) {
		this.data = data;
		this.current = current;
		this.hasMore = hasMore;

		// The placeholder is added to the list passed in, so hasMore requires a non-null,
		// modifiable list.
		if (hasMore) {
			data.add(new PlayListItem("LOADING", VideoType.LOADING_INDICATOR, null, null, -1, 0));
		}
	}

	public PlayListDataUpdateInfo calculateUpdateInfo(final PlayListData newPlaylist) {
		final List<Integer> addedIndexes = new ArrayList<>();
		final List<Integer> removedIndexes = new ArrayList<>();
		final List<Integer> updatedIndexes = new ArrayList<>();

		// When either side is null, every index of the other side counts as removed or added, and
		// nothing counts as updated.
		if (newPlaylist.data == null) {
			int size = data == null ? 0 : data.size();
			for (int i = 0; i < size; i++) {
				removedIndexes.add(i);
			}
			return new PlayListDataUpdateInfo(addedIndexes, removedIndexes, updatedIndexes);
		} else if (data == null) {
			for (int i = 0; i < newPlaylist.data.size(); i++) {
				addedIndexes.add(i);
			}
			return new PlayListDataUpdateInfo(addedIndexes, removedIndexes, updatedIndexes);
		}

		// Indexes present in both lists whose items differ are updated. For example, old [A,B,C]
		// and new [A,X] give updated [1], then removed [2] from the size difference of -1.
		for (int i = 0; i < data.size(); i++) {
			if (newPlaylist.data.size() > i && !data.get(i).equals(newPlaylist.data.get(i))) {
				updatedIndexes.add(i);
			}
		}

		int difference = newPlaylist.data.size() - data.size();
		if (difference > 0) {
			for (int i = data.size(); i < newPlaylist.data.size(); i++) {
				addedIndexes.add(i);
			}
		} else if (difference < 0) {
			for (int i = newPlaylist.data.size(); i < data.size(); i++) {
				removedIndexes.add(i);
			}
		}

		return new PlayListDataUpdateInfo(addedIndexes, removedIndexes, updatedIndexes);
	}

	public PlayListItem getElement(final int index) {
		return data != null ? (0 <= index && index < data.size() ? data.get(index) : null) : null;
	}

	public int getSize() {
		return data != null ? data.size() : 0;
	}

	public int getCurrent() {
		return current;
	}

	/**
	 * Only the value passed in is compared with the sentinel; the stored index is never consulted,
	 * so any real index overwrites it.
	 */
	public void setCurrentIfNotSet(int current) {
		if (current != UNDEFINED_CURRENT_INDEX) {
			this.current = current;
		}
	}

	/**
	 * The listener receives both indexes even when they are equal.
	 */
	public void setCurrent(int current) {
		final int previous = this.current;
		this.current = current;
		if (listener != null) {
			listener.onCurrentChanged(previous, current);
		}
	}

	public void scrollListToPosition(final int position) {
		if (listener != null) {
			listener.onScrollToPosition(position);
		}
	}

	/**
	 * Only one listener is kept; registering again replaces the previous one.
	 */
	public void register(final PlayListDataListener listener) {
		this.listener = listener;
	}

	public interface PlayListDataListener {
		void onCurrentChanged(final int previous, final int current);

		void onScrollToPosition(final int position);
	}

	/**
	 * A non-static inner class, so each instance keeps a reference to the PlayListData that
	 * created it.
	 */
	public class PlayListDataUpdateInfo {
		public List<Integer> addedIndexes;
		public List<Integer> removedIndexes;
		public List<Integer> updatedIndexes;

		public PlayListDataUpdateInfo(final List<Integer> addedIndexes, final List<Integer> removedIndexes,
									  final List<Integer> updatedIndexes) {
			this.addedIndexes = addedIndexes;
			this.removedIndexes = removedIndexes;
			this.updatedIndexes = updatedIndexes;
		}
	}
}
