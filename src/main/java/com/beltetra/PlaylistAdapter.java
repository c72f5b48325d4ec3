/*
 * Adapts a Playlist to a RecyclerView, one row per track, and sends row clicks and context-menu
 * requests to the screen as adapter positions. The playlist is held by reference and may be null
 * or replaced; a null playlist gives an empty list. Each bind reads the playlist's current index
 * and player state afresh, so the screen must call notifyDataSetChanged (or setPlaylist) whenever
 * these change. The row views are looked up once per holder and reused across binds.
 */
package com.beltetra;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track, in the row layout the screen gives. A row needs
 * the views R.id.title and R.id.description (TextViews) and R.id.indicator (an ImageView). The
 * current track's row is activated and its indicator shows whether the playlist plays or pauses.
 * A click on a row and the context menu of a long-pressed row go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Receives the clicked row's adapter position, which the implementer must range-check.
	 */
	public interface PlaylistItemListener {
		void onPlaylistItemClick(int position);
	}

	public interface PlaylistContextMenuListener {
		void onCreatePlaylistItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Not final: setPlaylist swaps it, and every read here checks it for null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
			PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Rebinds every row; passing null empties the list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at a position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated without attaching, since RecyclerView adds the row itself; the parent only
		// supplies layout params.
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Never null here: binding happens only for positions below getItemCount, which is 0
		// without a playlist.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty or null description takes no space. For example, "" hides the line and "Live"
		// shows it.
		holder.description.setVisibility(item.description == null || item.description.length() == 0
				? View.GONE : View.VISIBLE);

		// Preparing counts as playing; a stopped current track is only activated.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		AudioService.PlaybackState state = playlist.playerState;
		if (current && (state == AudioService.PlaybackState.Playing
				|| state == AudioService.PlaybackState.Preparing)) {
			holder.indicator.setImageResource(R.drawable.ic_play);
			holder.indicator.setVisibility(View.VISIBLE);
		} else if (current && state == AudioService.PlaybackState.Paused) {
			holder.indicator.setImageResource(R.drawable.ic_pause);
			holder.indicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the indicator's space so the texts line up on every row.
			// For example, with track 1 current and Paused, row 1 shows ic_pause and rows 0 and 2
			// hide theirs.
			holder.indicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * One row. The position it reports is the adapter position, -1 while the row has none.
	 */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final ImageView indicator;

		/**
		 * Every row layout must contain all three ids, or the casts and later setText calls fail.
		 */
		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			indicator = (ImageView) row.findViewById(R.id.indicator);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// Passed on unchecked, so a click during a layout change may report -1.
			itemListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreatePlaylistItemContextMenu(menu, getAdapterPosition());
		}
	}
}
