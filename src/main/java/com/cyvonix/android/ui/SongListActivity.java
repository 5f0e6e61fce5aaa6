/*
 * Shows the songs of one song source in a list, with a header chosen by source type, and starts
 * playback when a row or the header is picked. A caller builds the launching Intent with
 * getActivityForModel, which stores the model in a static table under its key. loadModel then
 * looks the model up by that key, or rebuilds it from the id and type extras if the key is not
 * found. The inner adapter subscribes to the source, asks for a details load when needed, and
 * refreshes the list and header once loading finishes. When a header exists, clicks and context
 * menus treat list position 0 as the whole source and shift song positions down by one.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvonix.android.ui.views.AlbumHeaderView;
import com.cyvonix.android.ui.views.PlaylistHeaderView;
import com.cyvonix.android.ui.views.RadioHeaderView;
import com.cyvonix.android.ui.views.SongItemView;
import com.cyvonix.android.ui.views.SongListHeaderView;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WeakHashtable;

public class SongListActivity extends BaseListActivity<Song> {
	private static final String TAG = "SongListActivity";
	protected SongSourceModel source;
	/**
	 * Shared by all instances and created on the first getActivityForModel call, so it stays null
	 * until some Intent has been built; it maps model keys to the model objects passed in.
	 */
	protected static WeakHashtable loadingHandoffTable;
	protected View header;

	public static Intent getActivityForModel(Context context,
			SongSourceModel model) {
		return getActivityForModel(context, model, false);
	}

	/**
	 * When closeOnSelect is true, picking a song finishes this activity instead of opening
	 * NowPlayingActivity; the extras carry only key, id and type, which loadModel falls back to if
	 * the table lookup finds nothing.
	 */
	public static Intent getActivityForModel(Context context,
			SongSourceModel model, boolean closeOnSelect) {
		if (loadingHandoffTable == null) {
			loadingHandoffTable = new WeakHashtable(10);
		}
		loadingHandoffTable.put(model.getKey(), model);

		Intent intent = new Intent(context, SongListActivity.class);
		intent.putExtra("key", model.getKey());
		intent.putExtra("id", model.getID());
		intent.putExtra("type", model.getType());
		intent.putExtra("closeOnSelect", closeOnSelect);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addContextMenu();
	}

	@Override
	protected void createAdapter() {
		adapter = new SongListAdapter(this, null);
		getListView().setAdapter(adapter);
	}

	/**
	 * Clearing the source unregisters the adapter as a listener, so the source stops calling back
	 * into this activity after it is destroyed.
	 */
	protected void onDestroy() {
		((SongListAdapter) adapter).setSongSource(null);
		super.onDestroy();
	}

	@Override
	public void onModelSelected(Song song, int position) {
		if (song != null) {
			Log.info(TAG, "Click on " + song.getName());
			RDIOPlayer.getPlayer().play(source, position);
		} else {
			Log.info(TAG, "Play source");
			RDIOPlayer.getPlayer().play(source);
		}

		if (getIntent().getBooleanExtra("closeOnSelect", false)) {
			finish();
		} else {
			Intent npIntent = new Intent(this, NowPlayingActivity.class);
			npIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(npIntent, REQUEST_NOWPLAYING);
		}
	}

	/**
	 * Does nothing but log when logged out. The id extra is read as a long and narrowed to int.
	 * Type "al" finds the album in the current user's collection, "a" and "p" fetch by id, and any
	 * other type leaves source null unless the table supplied it.
	 */
	public void loadModel() {
		if (Session.getInstance().isLoggedIn()) {
			Intent intent = getIntent();
			String key = intent.getExtras().getString("key");
			if (key != null && loadingHandoffTable != null) {
				source = (SongSourceModel) loadingHandoffTable.get(key);
			}
			if (source == null) {
				int id = (int) intent.getExtras().getLong("id");
				String type = intent.getExtras().getString("type");
				if ("al".equals(type)) {
					source = Session.getInstance().getCurrentUser()
							.getCollection().getAlbum(id);
				} else if ("a".equals(type)) {
					source = Album.albumWithID(id);
				} else if ("p".equals(type)) {
					source = Playlist.playlistWithID(id);
				} else {
					Log.error(TAG, "This is probably not good.");
				}
			}
			((SongListAdapter) adapter).setSongSource(source);
		} else {
			Log.error(TAG, "Not logged in");
		}
	}

	/**
	 * Album and playlist headers stay selectable, so tapping position 0 plays the whole source;
	 * the radio header is not selectable. A null or unknown type adds no header, and list
	 * positions then equal song indices.
	 */
	protected void addHeaderView() {
		Intent intent = getIntent();

		boolean isSelectable = true;
		String type = intent.getExtras().getString("type");
		if (type != null) {
			if (type.equals("a") || type.equals("al")) {
				header = new AlbumHeaderView(this);
			} else if (type.equals("p")) {
				header = new PlaylistHeaderView(this);
			} else if (type.equals("rr")) {
				header = new RadioHeaderView(this);
				isSelectable = false;
			}

			if (header != null) {
				getListView().addHeaderView(header, null, isSelectable);
			}
		}
	}

	public View getHeaderView() {
		return header;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For example, with a header, tapping position 3 becomes song index 2 before it reaches
		// the base class.
		int index = position;
		// If we have a header implying that playing the entire list is
		// legitimate, then
		// pressing it should mean play the entire list
		if (getHeaderView() != null && position == 0) {
			Log.warning(TAG, "Clicked header, playback album");
			// Only play the source if it can be sampled or streamed
			if (source.canSample() || source.canStream()) {
				onModelSelected(null, 0);
			}
		} else {
			// If we have a header view, off-set the resulting list index
			if (getHeaderView() != null) {
				index--;
			}

			// Disregard the click if the song in question can neither be
			// streamed nor sampled
			if (index >= 0) {
				Song song = adapter.getModelItem(index);
				if (!song.canStream() && !song.canSample()) {
					return;
				}
			}
			super.onListItemClick(l, v, index, id);
		}
	}

	@Override
	protected Object getMenuContext() {
		return source;
	}

	@Override
	protected Object getMenuFocus(int position) {
		// Position 0 stands for the whole source and position n for song n-1, matching the header
		// offset used for clicks.
		return (position == 0) ? source
				: (SongSourceModel) adapter.getModelItem(position - 1);
	}

	@Override
	public void onSessionReady() {
		super.onSessionReady();

		// Finishes the activity once the session becomes ready.
		finish();
	}

	protected class SongListAdapter extends ListAdapter {
		/**
		 * The adapter keeps its own source reference, separate from the activity's field, so it
		 * can unregister from the previous source.
		 */
		private SongSourceModel source;

		public SongListAdapter(Context context, ListModel model) {
			super(context, model);
		}

		/**
		 * The old source is detached before the switch so its callbacks stop reaching this
		 * adapter. If details are missing and no load is running, one is started. If details are
		 * already loaded, onModelLoaded runs at once so the header fills without waiting for a
		 * callback.
		 */
		public void setSongSource(SongSourceModel newSource) {
			if (source != null) {
				this.model = null;
				source.removeListener(this);
			}
			source = newSource;
			if (source != null) {
				source.addListener(this);
				SongListActivity.this.setTitle(source.getName());
				this.model = source.getSongs();
				if (!source.hasLoadedDetails()) {
					if (!source.isLoading()) {
						source.setLoadDetails(true);
						source.load();
					}
				} else if (source.isLoaded()) {
					onModelLoaded(source);
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		protected View newView(int position, ViewGroup parent) {
			return new SongItemView(SongListActivity.this);
		}

		@Override
		public void onModelError(Model model) {
			if (source != null) {
				// Reloads the song list from the source before the base class handles the error.
				this.model = source.getSongs();
			}
			super.onModelError(model);
		}

		@Override
		public void onModelLoaded(Model model) {
			if (source != null) {
				this.model = source.getSongs();
			}
			// The header must be a SongListHeaderView for this cast to work; it gets the source so
			// it can show the loaded details.
			SongListHeaderView header = (SongListHeaderView) SongListActivity.this
					.getHeaderView();
			if (header != null) {
				header.setModel(source);
			}
			super.onModelLoaded(model);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows whose song can neither stream nor sample are disabled; the position is used as
			// given, with no header offset.
			Song song = SongListActivity.this.adapter
					.getModelItem(position);
			if (song.canStream() || song.canSample()) {
				return true;
			}
			return false;
		}

	}

}
