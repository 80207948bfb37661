/*
 * Turns a Playlist into RecyclerView rows and reports row events back by position. The adapter
 * holds the playlist and two listeners. A null playlist reads as an empty list, and setPlaylist
 * swaps it and rebinds every row. Each ItemHolder looks up its position only when an event
 * arrives, so it stays right after rows move, and it also tells the divider decoration where
 * dividers go.
 */
package com.ixlerel.dev17782.app801295;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows with title and description; the current track's row has a
 * bold title and a coloured marker. A tap calls OnItemClickListener.onItemClick(position); a long
 * press builds the row's context menu through OnContextMenuListener.onCreateContextMenu(menu,
 * position). The menu belongs to the row's window, so a chosen item reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Not final, since setPlaylist replaces it; null is allowed and shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-row change is worked out, so every visible row is rebound, which also redraws the
        // current-track highlight.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached, because RecyclerView
        // adds the view itself.
        return new ItemHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row is current only when the playlist says its index is; with no playlist no row is.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : "";
        holder.descriptionView.setText(description);
        // An empty description is GONE, so the row shrinks to the title alone.
        holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up on every row.
        holder.markerView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Sets the row's selected state, which state-list drawables in the layout can react to.
        holder.itemView.setSelected(current);
    }

    final class ItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.Dividable {
        final TextView titleView;
        final TextView descriptionView;
        final View markerView;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.audio_item_title);
            descriptionView = itemView.findViewById(R.id.audio_item_description);
            markerView = itemView.findViewById(R.id.audio_item_marker);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time. It is NO_POSITION while the row is being removed
            // or the data has changed but is not yet laid out, and such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The listener fills the menu; when the position is unknown the menu is left
                // empty.
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }

        /** Every row but the first has a divider above it. */
        @Override
        public boolean isDividerEnabled() {
            // Uses the layout position, the row's place on screen, so the top row drawn has no
            // divider even while adapter data is changing.
            return getLayoutPosition() > 0;
        }
    }
}
