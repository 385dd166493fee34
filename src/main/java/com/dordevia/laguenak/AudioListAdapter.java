package com.dordevia.laguenak;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, in the screen's row layout: title and description, the
 * current row marked, and the play state on it. A tap goes to the ItemClickListener and a long
 * press opens the row's context menu through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    /**
     * The row's playback and download entries (context-menu groups 11 to 19), each only where its
     * handler acts: downloads for a downloadable track, cancel with the cache service bound,
     * pause, stop and restart for the track the service plays from this list.
     */
    static void addTrackActions(ContextMenu menu, int index, AudioItem item, boolean cacheBound, boolean isCurrent) {
        if (item != null && item.isDownloadable() && !item.source.isLive()) {
            menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            if (cacheBound) {
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
        }
        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        if (isCurrent) {
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null without a playlist or for a position outside it. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) ->
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        AudioService.PlaybackState state = playlist.playbackState;
        if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }
}
