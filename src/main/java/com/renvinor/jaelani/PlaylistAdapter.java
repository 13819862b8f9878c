package com.renvinor.jaelani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in the row layout it is given, with the current item's row activated.
 * A row tap goes to the TrackSelectListener and a row's context menu is built by the
 * ContextMenuListener, both with the row's position, which is the playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onContextMenuCreate(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener trackSelectListener;
	private final ContextMenuListener contextMenuListener;
	private final int layoutRes;
	private Playlist playlist;

	/**
	 * The row layout holds R.id.title and R.id.description text views.
	 */
	public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectListener = trackSelectListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The item at the position, or null without a playlist or for a position outside it.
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
		return new RowHolder(inflater.inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(playlist.isCurrentItem(position));
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			trackSelectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onContextMenuCreate(menu, getAdapterPosition());
		}
	}
}
