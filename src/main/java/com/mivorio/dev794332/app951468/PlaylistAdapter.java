/*
 * Shows a playlist as list rows and sends row taps and long-press menus back to the screen as
 * positions. The playlist may be absent: then there are no rows and getItem gives null.
 * setPlaylist swaps the list and redraws every row. Each row is inflated once with its listeners,
 * and bound again for each position it shows.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist, from the screen's row layout: the title, the
 * description and a mark on the current track. A tap and a long-press context menu go to the
 * screen, with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's views once, so binding a reused row needs no further searches; every row
     * layout must contain these three ids.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Replaced only through setPlaylist, so the row count and the rows stay in step.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist means onBindViewHolder is never called, so it can use the
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the parent supply the layout params while the RecyclerView attaches
        // the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not bind time, so a row reused or moved since
                // binding reports where it is now; RecyclerView gives NO_POSITION (-1) when it has
                // none.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the URI, so no row is left without text.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE hides an empty description and gives its space to the title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the mark's space, so the text lines up on every row.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
