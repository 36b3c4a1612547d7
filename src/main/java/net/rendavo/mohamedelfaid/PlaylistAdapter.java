/*
 * Binds a Playlist to RecyclerView rows and forwards row gestures to the screen's listeners. The
 * playlist and the cache can each be swapped later, and both setters redraw every row. Row text
 * depends on the playlist's cursor and playerState and on the cache's state and progress for the
 * item's uri. Rows change only when the screen calls a setter or notifies the adapter.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The rows of a podcast's list screen: one per playlist item, in the row layout the screen
 * gives. A row shows the title (marked while it is the playing or paused track), the cache state
 * or else the date, and how far it was played. A tap opens the episode; a long press asks the
 * screen to fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/** Told the index of a tapped row. */
	public interface EpisodeClickListener {
		void onEpisodeSelected(int index);
	}

	/** Fills a row's context menu; items carry the action as group id and the index as item id. */
	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, AudioCacheApi cacheApi, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheApi = cacheApi;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The cache that row states come from; null while the screen is not bound to it. */
	public void setCacheApi(AudioCacheApi cacheApi) {
		this.cacheApi = cacheApi;
		notifyDataSetChanged();
	}

	/** The AudioItem of a row, or null for an invalid index. */
	public Object getItem(int index) {
		return (playlist == null) ? null : playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		// Zero rows while no playlist is set, so onBindViewHolder is never reached with a null
		// playlist.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		String title = item.title;
		// Only the row under the cursor is marked: a play mark while playing, a pause mark while
		// paused, and a plain title in other states.
		if (playlist.isCurrentIndex(position)) {
			if (playlist.playerState == AudioService.PlaybackState.Playing) {
				title = "\u25B6 " + title;
			}
			else if (playlist.playerState == AudioService.PlaybackState.Paused) {
				title = "\u2016 " + title;
			}
		}
		holder.title.setText(title);

		// Without a cache every row counts as NONE and shows the date, or nothing when there is no
		// pubDate.
		CacheItem.CacheState state = (cacheApi == null) ? CacheItem.CacheState.NONE : cacheApi.getStatus(item.uri);
		String date = (item.pubDate == null) ? "" : item.pubDate;
		holder.status.setText((state == CacheItem.CacheState.NONE) ? date : state.getLabel(context));

		// -1 without a cache keeps the bar hidden. The maximum is the duration converted from
		// seconds to thousandths, e.g. a 90 s episode gives 90000, so played is drawn on that
		// scale; a duration of 0 hides the bar.
		int played = (cacheApi == null) ? -1 : cacheApi.getProgress(item.uri);
		if (played > 0 && item.duration > 0) {
			holder.progress.setMax(item.duration * 1000);
			holder.progress.setProgress(played);
			holder.progress.setVisibility(View.VISIBLE);
		}
		else {
			holder.progress.setVisibility(View.GONE);
		}
	}

	/** A row's views; tap and long press report the row's current position. */
	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;
		final ProgressBar progress;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			status = (TextView) view.findViewById(R.id.row_status);
			progress = (ProgressBar) view.findViewById(R.id.row_progress);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row being
					// removed or not yet laid out, so the listener can receive -1.
					clickListener.onEpisodeSelected(getAdapterPosition());
				}
			});
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// The same -1 can reach the menu listener.
					menuListener.populateContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
