/*
 * Shows a Playlist as RecyclerView rows of title and description and reports taps and long presses
 * by row position. setPlaylist swaps the list and redraws every row. A long press first lets the
 * screen's ContextMenuListener add its items, then adds cache and player actions chosen from the
 * download cache's state for the track and from whether the running AudioService is on this row of
 * this playlist.
 */
package com.obvavik.shelat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description; a tap plays it, a long press
 * opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // The playlist must be set before the list is laid out.
        return this.playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    /**
     * One row; tap and long press report the row's current position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now rather than when it was bound, so it
            // stays right after rows move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            // The cache and player actions that the screens handle as context groups 11-19, each in
            // the row state its handler acts in
            AudioItem item = getItem(position);
            // Without a cache, nothing counts as downloaded and the state is NONE.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            boolean downloaded = cache != null && cache.isDownloaded(item.uri);
            CacheItem.CacheState state = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
            boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
            // Example: a downloadable track that is neither cached nor queued gets groups 11, 12
            // and 15; a queued one gets 13 and 15; a downloaded one gets 14 and 19.
            if (item.isDownloadable() && !downloaded && !downloading) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play goes in group 14 or 15 by download state; the item id carries the row position
            // for the handler.
            menu.add(downloaded ? 14 : 15, position, 0, R.string.audio_context_menu_play);
            AudioService service = AudioService.instance;
            // Pause, stop and restart appear only when the service is not stopped, has a playlist
            // with this id, and its current index is this row.
            if (service != null && !service.isStopped() && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
            }
            if (downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
