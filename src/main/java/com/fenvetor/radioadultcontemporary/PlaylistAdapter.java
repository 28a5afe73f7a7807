/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's track come from the
 * playlist, and an icon marks the row at the playlist's current index with the playback state.
 * Each holder passes clicks and context-menu requests on with its adapter position, so listeners
 * should look that position up in the playlist the adapter holds at that moment. Replacing the
 * playlist through setPlaylist redraws every row.
 */
package com.fenvetor.radioadultcontemporary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title and, on the current track, whether it plays or
 * is paused. A click reports the row's position to the ItemClickListener; a long press builds the
 * row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int itemLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int itemLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.itemLayoutResId = itemLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the rows would keep showing the previous playlist's tracks and state.
        notifyDataSetChanged();
    }

    /** The track at the position, null when there is none. */
    public Object getItem(int position) {
        // Guards against both a null playlist and an out-of-range index: position 5 in a
        // three-track playlist gives null.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist this reports zero rows, so RecyclerView binds none and
        // onBindViewHolder can read playlist directly.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself, while parent still supplies the
        // layout params.
        return new ViewHolder(inflater.inflate(itemLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        // Zero means no icon. Only the current row gets one, and only in the Playing or Paused
        // state.
        int stateIcon = 0;
        if (position == playlist.getCurrentIndex()) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                stateIcon = R.drawable.ic_play;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                stateIcon = R.drawable.ic_pause;
            }
        }
        // Holders are recycled, so every bind must set the icon's visibility. Otherwise a row that
        // was once current would keep its icon.
        if (stateIcon != 0) {
            holder.state.setImageResource(stateIcon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.audio_row_title);
            state = row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives -1 (NO_POSITION) while the row is being removed, and that
            // value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
