/*
 * Binds a Playlist to a RecyclerView and redraws every row when setPlaylist swaps the list; a null
 * playlist shows no rows. Each row gets the track title, falling back to the url, and a
 * description that is hidden when empty. Listeners are attached once per holder and report the
 * holder's adapter position at event time. The current row is marked through isCurrent, and its
 * icon follows playlist.playerState.
 */
package com.welrivik.brasileirosnew;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. A click on a row goes to the ItemClickListener; a
 * long press opens the activity's context menu, filled by the ContextMenuListener. The current
 * track is shown in bold with a marker for the playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        /**
         * Receives the holder's adapter position, which can be RecyclerView.NO_POSITION for a row
         * that is no longer bound.
         */
        void onItemSelected(int position);
    }

    public interface ContextMenuListener
    {
        void populateItemMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three views once per row; any of them may be absent from a given row layout,
     * and onBindViewHolder skips the missing ones.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView stateView;
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView)
        {
            super(itemView);
            stateView = itemView.findViewById(R.id.audio_row_state);
            titleView = itemView.findViewById(R.id.audio_row_title);
            descriptionView = itemView.findViewById(R.id.audio_row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout inflated for every row, chosen by the caller.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Redraws every row, since the new list may differ in size and in its current track.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an out-of-range position.
     */
    public AudioItem getItem(int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The listeners read the position when the event fires, so a recycled holder reports the
        // row it currently shows.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemClickListener != null)
                    itemClickListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        // Makes the row long-clickable; the menu it builds is the activity's context menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                if (contextMenuListener != null)
                    contextMenuListener.populateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        String title = "";
        String description = "";
        if (item != null)
        {
            // Falls back to the url when the title is null or empty.
            title = (item.title != null && item.title.length() > 0) ? item.title : item.url;
            description = item.description;
        }
        // Needs a non-null playlist before calling isCurrent; rows of a null playlist are never
        // current.
        boolean current = playlist != null && playlist.isCurrent(position);

        if (holder.titleView != null)
        {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null)
        {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(
                    description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.stateView != null)
        {
            // Only the current row looks at playerState; other rows get null and hide the icon.
            AudioService.PlaybackState state = current ? playlist.playerState : null;
            if (state == AudioService.PlaybackState.Paused)
            {
                holder.stateView.setImageResource(android.R.drawable.ic_media_pause);
                holder.stateView.setVisibility(View.VISIBLE);
            }
            else if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
            {
                holder.stateView.setImageResource(android.R.drawable.ic_media_play);
                holder.stateView.setVisibility(View.VISIBLE);
            }
            else
                holder.stateView.setVisibility(View.INVISIBLE);
        }
        // Marks the current row as activated, so a state-list background can highlight it.
        holder.itemView.setActivated(current);
    }
}
