/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist field, which
 * may be null. onBindViewHolder fills each row's title and description and bolds the row that the
 * playlist marks as current. Each TrackHolder registers itself as its row's click and context-menu
 * listener and passes the adapter position to the two callbacks given at construction. setPlaylist
 * swaps the data and refreshes every row.
 */
package com.music.BadshahSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the playlist's tracks, the current one in bold. A tap hands the row to the
 * ItemSelectedListener, a long press asks the ContextMenuListener to fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemSelectedListener {
        void onItemSelected(int index);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemSelectedListener itemSelectedListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; onBindViewHolder reads it without a check, but it is reached only for positions
     * below getItemCount, which is 0 while this is null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemSelectedListener itemSelectedListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the size and the current index of the old
        // and new playlists may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int index) {
        // Returns null when no playlist is set, so onBindViewHolder falls back to empty text.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // The typeface is set in both branches because holders are reused: a recycled row that was
        // bold must be reset to normal.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition gives the row's current position, which is
            // RecyclerView.NO_POSITION while an update is pending; the listener receives it
            // unchanged, and the context-menu callback does the same.
            itemSelectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
