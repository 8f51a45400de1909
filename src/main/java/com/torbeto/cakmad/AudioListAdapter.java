/*
 * Reads the Playlist on each bind rather than copying it, so rows show the list's current index
 * and playbackState only when the adapter is told to rebind; setPlaylist forces a full rebind. The
 * click and context-menu listeners are attached once per ViewHolder and look up the row's position
 * when the event fires.
 */
package com.torbeto.cakmad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's RecyclerView, one row per track in the screen's row layout
 * (row_title, row_description, row_state). The current track's row shows the playback state.
 * A tap goes to onTrackClick, a long press opens the screen's context menu for that row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; then there are no rows and getItem returns null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener,
	                        OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is read at event time, so a recycled holder reports its
				// current row. While the row is being removed it is RecyclerView.NO_POSITION (-1),
				// and the listener receives that value.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Falls back to the uri when the title is null or empty.
		holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
		holder.description.setText(item.description);
		boolean current = position == playlist.getCurrentIndex();
		// The activated state lets the row layout style the current track.
		holder.itemView.setActivated(current);
		if (current) {
			holder.state.setImageResource(stateIcon(playlist.playbackState));
			// The state's enum name, such as "Playing", is the icon's accessibility text.
			holder.state.setContentDescription(playlist.playbackState.name());
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// Holders are reused, so a row that was current before must have its description
			// cleared and its icon hidden. INVISIBLE keeps the icon's space, so the text does not
			// shift.
			holder.state.setContentDescription(null);
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	private static int stateIcon(AudioService.State state) {
		switch (state) {
			case Playing:
				return android.R.drawable.ic_media_play;
			case Paused:
				return android.R.drawable.ic_media_pause;
			case Preparing:
				return android.R.drawable.ic_popup_sync;
			default:
				// Stopped, and any other state, gets this icon, and the current row still shows
				// it.
				return android.R.drawable.presence_invisible;
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			state = itemView.findViewById(R.id.row_state);
		}
	}
}
