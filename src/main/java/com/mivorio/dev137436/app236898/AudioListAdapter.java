/*
 * Binds a Playlist to a RecyclerView. The item count and the rows come from whichever playlist is
 * held now; setPlaylist swaps it and has every row bound again. Each RowHolder looks up its two
 * TextViews once. Taps and context-menu requests go to the listeners given at construction with
 * the adapter position, not the item, so the caller reads the item back through getItem.
 */
package com.mivorio.dev137436.app236898;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows of the given layout, which holds TextViews @id/title and
 * @id/description. A tap reports the row's position; a long press opens the context menu, filled
 * by the OnItemContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * Null means an empty list. getItemCount then returns 0, so onBindViewHolder is never asked
     * for a row.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * Shows another playlist (or none, for null).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists are not compared, so every row is bound again.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the row's layout params.
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here, because getItemCount returned more than 0 for the view to ask
        // for this position.
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    /**
     * Positions are read when the row is used, so a row no longer bound reports -1
     * (RecyclerView.NO_POSITION).
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            // This also makes the row long-clickable, and a long press opens the context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both listeners are called without a null check, so the constructor must be given
            // non-null ones. The position is read at tap time, so a row moved by a change reports
            // where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items, and the position tells it which playlist item they
            // act on.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
