package com.lorlero.RuakRuakPikatanmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list. A row shows the track's title and description; the current
 * track has a bold title, with a play or pause sign while its playlist plays or is paused. A tap
 * selects the track and a long press opens its context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * rowLayoutRes must hold the TextViews track_row_title and track_row_description.
     */
    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is no playlist or no such track.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        int sign = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    sign = R.drawable.ic_play;
                    break;
                case Paused:
                    sign = R.drawable.ic_pause;
                    break;
                default:
                    break;
            }
        }
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(sign, 0, 0, 0);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            // A view with a context menu listener opens the menu on a long press.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row that is being removed has no position, -1, which the screens ignore.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
