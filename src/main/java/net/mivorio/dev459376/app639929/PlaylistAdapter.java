/*
 * A RecyclerView adapter over a Playlist and a CacheSnapshot. Each row binds the episode title and
 * a status label, and the playing or paused current track overrides the cached status. Row taps
 * and context-menu requests go back to the owning screen through the two listener interfaces, with
 * the row's adapter position. setPlaylist and setCacheService swap a source and redraw every row.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mivorio.dev459376.app639929.CacheItem.CacheStatus;

/**
 * One row per episode: its title and status. A tap opens the episode; a long press opens the
 * context menu that the screen fills, with the row's index as item id.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface EpisodeClickListener {
        void openEpisode(int position);
    }

    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheSnapshot cache;

    PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, CacheSnapshot cache, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutId = rowLayoutId;
    }

    AudioItem getItem(int position) {
        // Null when there is no playlist yet or the position is out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    void setCacheService(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, which also keeps onBindViewHolder from being called
        // without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    /** The current track shows its playback state; the others their cache status. */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // With no cache, every row that is not overridden below shows NONE.
        CacheStatus status = cache != null ? cache.getStatus(item.url) : CacheStatus.NONE;
        // Only the current row is overridden: a playing stream reads STREAMING and a playing local
        // file reads PLAYING, while a stopped current row keeps its cache status.
        if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Playing) {
            status = item.source.isStream() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
        } else if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Paused) {
            status = CacheStatus.PAUSED;
        }
        holder.status.setText(status.getLabel(context));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's position is
            // not yet known after a data change, and that value reaches the listener unchanged.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
