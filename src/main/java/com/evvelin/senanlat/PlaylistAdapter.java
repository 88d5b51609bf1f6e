/*
 * Shows a Playlist's tracks in a RecyclerView. Each row is inflated from the layout given at
 * construction and bound to one AudioItem's title and description. A row is marked activated when
 * its position equals the playlist's current index. Taps and context-menu requests go to the two
 * listeners, together with the row's position at the moment of the event. setPlaylist swaps the
 * list and rebinds every row.
 */
package com.evvelin.senanlat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a section's playlist: a tap plays the track, a long press opens its context menu
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface OnItemClickListener extends ItemClickListener {
    }

    public interface OnItemContextMenuListener extends ContextMenuListener {
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on every bind. The position is read when the
        // event fires through getAdapterPosition, which is RecyclerView.NO_POSITION (-1) while a
        // data change is pending. Playlist.getItem(-1) returns null.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current track is marked as activated
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in the layout passed as rowLayoutResId. Otherwise findViewById
            // returns null and setText throws when the row is bound.
            title = itemView.findViewById(R.id.title_text);
            description = itemView.findViewById(R.id.description_text);
        }
    }
}
