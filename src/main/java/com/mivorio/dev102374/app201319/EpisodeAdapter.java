/*
 * Shows one row per playlist item, with its title and the label of the cache state that the cache
 * manager reports for its uri. The list screen swaps in a new playlist or cache manager through
 * the setters, and each setter rebinds every row. Taps and long presses on a row go to the two
 * listeners, along with the row's adapter position.
 */
package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per episode of the playlist: its title and its cache state (downloaded, playing, ...),
 * which the list screen keeps in step with the audio service.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeSelected(int position);
    }

    public interface EpisodeMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private Playlist playlist;
    private CacheManager cacheManager;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                          Playlist playlist, CacheManager cacheManager) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    /**
     * Null when no playlist is set; otherwise whatever playlist.get returns for that position.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // Null while the cache service is not bound: the rows then show no cache state.
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder, which reads playlist without a null
        // check, is never reached then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist cannot be null here, since getItemCount returns zero while it is.
        AudioItem item = playlist.get(position);
        holder.titleView.setText(item.title);
        // The manager returns NONE for a uri it has no entry for, so such rows still get a label.
        holder.statusView.setText(cacheManager != null
                ? cacheManager.getStatus(item.uri).getLabel(context)
                : "");
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.episode_title);
            statusView = (TextView) itemView.findViewById(R.id.episode_status);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then opens this context menu, and the
            // activity's onContextItemSelected gets the chosen entry.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public final void onClick(View v) {
            // getAdapterPosition gives the row's current place in the data rather than the place
            // it was bound at, so the position stays right after rows shift.
            clickListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
