package clar.goth.luna;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (R.id.row_title, R.id.row_description); the current track's
 * title is bold. A click plays the row; a long press opens the row's context menu, whose chosen
 * item goes to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int index);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
      OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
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

  /** The track at position, null when there is none. */
  public AudioItem getItem(int position) {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    if (item == null) return;
    String title = item.title;
    if ((title == null) || (title.length() == 0)) {
      title = item.uri;
    }
    holder.title.setText(title);
    holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    boolean hasDescription = (item.description != null) && (item.description.length() > 0);
    holder.description.setText(item.description);
    holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
  }

  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      description = row.findViewById(R.id.row_description);
      row.setOnClickListener(this);
      // Also makes the row long-clickable. The menu is built through the window, so its chosen
      // item reaches the activity's onContextItemSelected.
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
