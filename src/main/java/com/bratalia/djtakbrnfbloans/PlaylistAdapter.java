/*
 * Shows a Playlist in a RecyclerView and reports taps and long presses by adapter position. A null
 * playlist shows zero rows, and setPlaylist swaps in a new one and redraws every row. Click and
 * context-menu listeners are attached once per holder and look up the position only when the event
 * fires. Each bind compares the row's position with the playlist's current index to set the bold
 * title and highlighted background.
 */
package com.bratalia.djtakbrnfbloans;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track's row marked.
 * A tap on a row goes to the OnItemClickListener; a long press opens the row's context menu,
 * which the OnContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayoutId;
    private final int currentRowColor;
    /**
     * May be null: getItemCount then gives 0 and getItem null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        // Resolved once here, so a bind does no resource lookup.
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since both the tracks and the current index may differ.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, null when there is none.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to parent: RecyclerView adds the row itself, but parent still supplies the
        // layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not when the holder is created, so a holder
                // recycled to another row reports its new position.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // getItemCount is 0 while playlist is null, so RecyclerView binds rows only when a
        // playlist is set.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Both cases are set because a recycled row keeps its last typeface and background, e.g. a
        // formerly current row reused for another track.
        boolean current = (position == playlist.getCurrentIndex());
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            // The layout given as rowLayoutId must hold both of these ids.
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }
}
