/*
 * Runs a catalogue search and shows the results in a list whose first row is a search header with
 * a text box, a search button and a filter button. A query can come from a search or voice-search
 * intent, from restored state, or from the header. doSearchWithQuery checks the session, logs in
 * with stored credentials if needed, and hands a SearchResults model to the adapter. When that
 * model reports it has loaded, onModelLoaded either shows the no-results dialog or, for a voice
 * search, picks the first streamable result and plays it. Tapping a row opens an artist or album
 * screen, or plays a song.
 */
package com.cyvonix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvonix.android.ui.views.SearchItemView;
import com.cyvonix.android.ui.views.SearchPopupView;
import com.cyvonix.android.utils.AndroidSubscriptionMonitor;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Radio;
import com.cyvonix.common.data.SearchResults;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;

import java.util.Iterator;
import java.util.Vector;

public class SearchActivity extends BaseListActivity<SongSourceModel> {
	private static final String TAG = "SearchActivity";

	private static final String VOICE_SEARCH_INTENT = "android.media.action.MEDIA_PLAY_FROM_SEARCH";

	private static final int DIALOG_SEARCH_NORESULTS = 100;
	private static final int DIALOG_SEARCH_OFFLINE = 101;
	private static final int DIALOG_SEARCH_NOTLOGGEDIN = 102;

	/**
	 * searchQuery and searchFilter describe the last search sent. searchResults stays null until a
	 * search has been sent, and that decides whether they are saved with the instance state.
	 */
	private String searchQuery;
	private String searchFilter;
	private SearchResults searchResults;

	private LinearLayout header;
	private EditText headerText;
	private ImageButton searchButton;
	private ImageButton filterButton;
	private PopupWindow popupWindow;

	/**
	 * True only for a search started by the voice intent. Every typed, button or filter search
	 * clears it, and onModelLoaded clears it once the results are read, so auto-play happens at
	 * most once per voice search.
	 */
	private boolean isVoiceSearch;

	public SearchActivity() {
		// The layout resource is chosen in the constructor so it is in place before onCreate runs.
		contentLayoutRes = R.layout.search_list_content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addContextMenu();

		searchResults = null;
		searchFilter = "all";

		// No search has run yet, so the spinner stays hidden until doSearchWithQuery turns it on.
		adapter.showLoadingIndicator(false);

		// Relies on addHeaderView having assigned headerText before this line.
		headerText.requestFocus();

		// A launch by a search or voice intent runs its query right away; a plain launch just
		// waits for input.
		Intent queryIntent = getIntent();
		if (isSearchIntent(queryIntent)) {
			doSearchWithIntent(queryIntent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new search intent delivered to the running activity reruns the search in place.
		if (isSearchIntent(intent)) {
			doSearchWithIntent(intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// State is saved only after a search has been sent, so restoring a screen that never
		// searched does not start an empty search.
		if (searchResults != null) {
			icicle.putString("search.query", searchQuery);
			icicle.putString("search.filter", searchFilter);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// The filter falls back to "all" when none was saved. A saved query restores the filter
		// icon and reruns the search, fetching fresh results rather than keeping the old list.
		if (icicle.containsKey("search.filter")) {
			searchFilter = icicle.getString("search.filter");
		} else {
			searchFilter = "all";
		}

		if (icicle.containsKey("search.query")) {
			searchQuery = icicle.getString("search.query");

			updateFilterButton(searchFilter);
			doSearchWithQuery(searchQuery);
		}
	}

	public void onResume() {
		super.onResume();

		// The subscription monitor holds this activity while it is in the foreground and gets null
		// again in onPause.
		AndroidSubscriptionMonitor.getInstance().setContext(this);
	}

	@Override
	public void onPause() {
		// The filter popup is closed before pausing so it is not left showing over a window that
		// is going away.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		super.onPause();

		AndroidSubscriptionMonitor.getInstance().setContext(null);
	}

	@Override
	protected void onDestroy() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		super.onDestroy();
	}

	private boolean isSearchIntent(Intent intent) {
		String action = intent.getAction();
		return Intent.ACTION_SEARCH.equals(action) ||
			VOICE_SEARCH_INTENT.equals(action);
	}

	private boolean isVoiceSearch(Intent intent) {
		String action = intent.getAction();
		return VOICE_SEARCH_INTENT.equals(action);
	}

	private void doSearchWithIntent(Intent queryIntent) {
		// The query comes from the SearchManager.QUERY extra, and the intent action alone decides
		// whether this counts as a voice search.
		String queryString = queryIntent.getStringExtra(SearchManager.QUERY);

		isVoiceSearch = isVoiceSearch(queryIntent);

		doSearchWithQuery(queryString);
	}

	private void doSearchWithQuery(final String query) {
		String message = "Search for '" + query + "'";
		Log.info(TAG, message);

		// The offline dialog's OK button finishes the activity, so no search is sent.
		if (Session.getInstance().isOffline()) {
			Log.info(TAG, "user is offline, aborting search");
			showDialog(DIALOG_SEARCH_OFFLINE);
			return;
		}

		// attemptLoginAndSearch calls back into this method once the session is ready, so both
		// checks run again with the same query.
		if (! Session.getInstance().isLoggedIn()) {
			Log.info(TAG, "user is not logged in, trying to login and do search");
			attemptLoginAndSearch(query);
			return;
		}

		setTitle(message);

		headerText.setText(query);

		// The spinner is switched on here, and the results are read in onModelLoaded once the
		// model reports it has loaded.
		adapter.showLoadingIndicator(true);

		searchQuery = query;
		searchResults = SearchResults.getSearchResults(query, searchFilter);
		adapter.setModel(searchResults);
	}

	private void attemptLoginAndSearch(final String query) {
		String username = SettingsStore.getUserName();
		String password = SettingsStore.getPassword();

		// A stored username and password are tried only if both are non-null and non-empty;
		// otherwise the not-logged-in dialog appears, and its OK button finishes the activity.
		if (username != null && password != null && username.length() > 0 && password.length() > 0) {
			// The listener removes itself on both success and error, so each login attempt leads
			// to at most one search or one dialog.
			Session.SessionListener listener = new Session.SessionListener() {

				public void onSessionConnecting() {
				}

				public void onSessionReady() {
					Session.getInstance().removeListener(this);
					Log.info(TAG, "onSessionReady");

					doSearchWithQuery(query);
				}

				public void onSessionError(Exception ex) {
					Session.getInstance().removeListener(this);
					Log.error(TAG, "onSessionError", ex);

					showDialog(DIALOG_SEARCH_NOTLOGGEDIN);
				}

			};

			// The listener is registered before logIn is called so it sees the outcome of this
			// attempt.
			Session.getInstance().addListener(listener);
			Session.getInstance().logIn(username, password);
		} else {
			Log.info(TAG, "no valid username and password stored, aborting search");
			showDialog(DIALOG_SEARCH_NOTLOGGEDIN);
		}
	}

	/**
	 * Reruns whatever is in the header box with the new filter, then updates the filter icon; a
	 * filter change never counts as a voice search.
	 */
	public void doSearchWithFilter(String filter) {
		searchFilter = filter;
		isVoiceSearch = false;
		doSearchWithQuery(headerText.getText().toString());

		updateFilterButton(filter);
	}

	private void updateFilterButton(String filter) {
		// Maps the four filter values all, artists, albums and tracks to their icons; any other
		// value leaves the current icon unchanged.
		int imageResource = -1;
		if ("all".equals(filter)) {
			imageResource = R.drawable.icn_scope_everything_selector;
		} else if ("artists".equals(filter)) {
			imageResource = R.drawable.icn_scope_artists_selector;
		} else if ("albums".equals(filter)) {
			imageResource = R.drawable.icn_scope_albums_selector;
		} else if ("tracks".equals(filter)) {
			imageResource = R.drawable.icn_scope_songs_selector;
		}

		if (imageResource != -1) {
			filterButton.setImageResource(imageResource);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The search header sits at list position 0, so positions shift down by one before the
		// base class looks up the item; row 1 becomes item 0.
		super.onListItemClick(l, v, position - 1, id);
	}

	@Override
	protected Object getMenuFocus(int position) {
		// Position 0 is the header and gets no context menu; other positions shift by one, as in
		// onListItemClick.
		if (position == 0) {
			return null;
		} else {
			return super.getMenuFocus(position - 1);
		}
	}

	@Override
	protected void addHeaderView() {
		ListView list = getListView();
		// Android shows the empty view in place of the list while the adapter is empty, which
		// would also hide the search header, so the empty view is hidden and detached.
		list.getEmptyView().setVisibility(View.GONE);
		list.setEmptyView(null);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		header = (LinearLayout)inflater.inflate(R.layout.search_header, null);

		headerText = (EditText)header.findViewById(R.id.search_header_text);
		filterButton = (ImageButton)header.findViewById(R.id.search_filter_selector);
		searchButton = (ImageButton)header.findViewById(R.id.search_header_btn);

		headerText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only the key-down of Enter starts a search. Key-up events and other keys return
				// false and are left to the text box.
				if (event.getAction() != KeyEvent.ACTION_DOWN) return result;

				switch(keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					{
						isVoiceSearch = false;
						doSearchWithQuery(headerText.getText().toString());
						result = true;
						break;
					}
				}

				return result;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isVoiceSearch = false;
				doSearchWithQuery(headerText.getText().toString());
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The filter button toggles the popup: a tap while it is showing dismisses it;
				// otherwise a new popup is built each time.
				if (popupWindow != null && popupWindow.isShowing()) {
					Log.info(TAG, "Dismissing search mode popup window");
					popupWindow.dismiss();
				} else {
					Log.info(TAG, "Opening search mode popup window");

					SearchPopupView searchPopup = new SearchPopupView(SearchActivity.this, SearchActivity.this);

					// The last argument makes the popup focusable, so it takes input while open.
					// With setOutsideTouchable below, a touch outside it can close it.
					popupWindow = new PopupWindow(searchPopup, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, true);

					searchPopup.setPopupWindow(popupWindow);

					popupWindow.setOutsideTouchable(true);
					popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
					// Dropped below the filter button, shifted 7 dp left and 3 dp up, with the
					// offsets converted from dp to pixels.
					popupWindow.showAsDropDown(filterButton, UIUtils.dipToPixel(-7.0F), UIUtils.dipToPixel(-3.0F));
				}
			}
		});

		getListView().setHeaderDividersEnabled(false);
		// Added as not selectable, so the header never gets a click, but it still takes position 0
		// and shifts every result by one.
		getListView().addHeaderView(header, null, false);
	}

	@Override
	protected void createAdapter() {
		adapter = new ListAdapter(this, null) {
			@Override
			public View newView(int position, ViewGroup parent) {
				return new SearchItemView(SearchActivity.this);
			}

			@Override
			protected void showLoadingIndicator(boolean show) {
				// With no loadingView the request to show or hide the indicator is ignored.
				if (loadingView != null) {
					loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public boolean isEnabled(int position) {
				SongSourceModel s = adapter.getModelItem(position);

				// Rows whose item can neither stream nor be sampled are disabled and cannot be
				// clicked.
				return (s.canStream() || s.canSample());
			}
		};
	}

	/**
	 * Left empty because doSearchWithQuery sets the model directly.
	 */
	@Override
	public void loadModel() {
	}

	@Override
	public void onModelSelected(SongSourceModel model, int position) {
		Log.info(TAG, "Click on " + model.getName());

		// Any other model type does nothing on click.
		if (model instanceof Artist) {
			onArtistSelected((Artist)model);
		} else if (model instanceof Album) {
			onAlbumSelected((Album)model);
		} else if (model instanceof Song) {
			onSongSelected((Song)model);
		}
	}

	private void onArtistSelected(Artist artist) {
		// An artist whose ID is 62 opens nothing; any other opens the artist screen listing all
		// its albums.
		if (artist.getID() != 62L) {
			Intent intent = new Intent(this, ArtistDetailView.class);
			intent.putExtra("id", artist.getID());
			intent.putExtra("allAlbums", true);
			startActivityForResult(intent, REQUEST_GENERIC);
		}
	}

	private void onAlbumSelected(Album album) {
		Intent intent = SongListActivity.getActivityForModel(this, album);
		startActivityForResult(intent, REQUEST_GENERIC);
	}

	private void onSongSelected(Song song) {
		playSource(song);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog caches each dialog by id, so each case here is built once.
		switch (id) {
			case DIALOG_SEARCH_NORESULTS: {
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.search_no_results)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				break;
			}

			case DIALOG_SEARCH_OFFLINE: {
				// Unlike the no-results dialog, the offline and not-logged-in dialogs finish the
				// activity when OK is pressed.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.search_error_offline)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.create();
				break;
			}

			case DIALOG_SEARCH_NOTLOGGEDIN: {
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.search_error_not_logged_in)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.create();
				break;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public void onModelLoaded(Model model) {
		super.onModelLoaded(model);

		// An empty or missing list shows the no-results dialog and cancels any pending voice
		// auto-play; otherwise a voice search plays its best result once.
		if (searchResults.list == null || searchResults.list.isEmpty()) {
			isVoiceSearch = false;
			showDialog(DIALOG_SEARCH_NORESULTS);
		} else if (isVoiceSearch) {
			isVoiceSearch = false;
			onVoiceSearchModelLoaded();
		}
	}

	private void onVoiceSearchModelLoaded() {
		// Picks the first result in list order that can stream. Sampling alone is not enough here,
		// unlike the check on rows and on radio songs.
		SongSourceModel result = null;

		for (Object o : searchResults.list) {
			SongSourceModel m = (SongSourceModel) o;
			if (m.canStream()) {
				result = m;
				break;
			}
		}

		if (result == null) {
			Log.info(TAG, "no streamable results");
		} else {
			Log.info(TAG, "result is " + result);
			// Songs and albums go to playSource unchanged; an artist is played through an artist
			// radio built from its ID.
			if (result instanceof Song) {
				Log.info(TAG, "playing song");
				playSource(result);
			} else if (result instanceof Album) {
				Log.info(TAG, "playing album");
				playSource(result);
			} else if (result instanceof Artist) {
				Log.info(TAG, "playing artist");

				final long artistId = result.getID();

				// try just rdio catalog first

				Radio artistRadio = Radio.artistRadio(artistId, false);
				// The first radio counts as playable if any of its songs can be sampled or
				// streamed. If none can, a second radio is built with the flag set to true and
				// played after a toast.
				artistRadio.addListener(new Model.Listener() {
					public void onModelStartedLoading(Model model) {
					}

					public void onModelLoaded(Model model) {
						boolean playable = false;

						Vector songs = ((SongSourceModel)model).getSongs().list;
						for (Iterator iter = songs.iterator(); iter.hasNext(); ) {
							Song song = (Song)iter.next();
							if (song.canSample() || song.canStream()) {
								playable = true;
								break;
							}
						}

						if (playable) {
							// downside is that we have no way to react if the first song of the radio is not available
							playSource((SongSourceModel)model);
						} else {
							// no tracks available from rdio, try all sources

							Radio artistRadio = Radio.artistRadio(artistId, true);
							artistRadio.addListener(new Model.Listener() {
								public void onModelStartedLoading(Model model) {
								}

								public void onModelLoaded(Model model) {
									Toast.makeText(SearchActivity.this, R.string.radio_fallback, Toast.LENGTH_LONG).show();

									playSource((SongSourceModel)model);
								}

								public void onModelError(Model model) {
									// Dialog id 51 is not built by this class's onCreateDialog, so
									// it falls through to the base class.
									showDialog(51);
								}
							});
						}
					}

					// An error loading the first radio is ignored, so nothing plays.
					public void onModelError(Model model) {
					}
				});
			} else {
				Log.warning(TAG, "ignoring unexpected result type " + result.getClass());
			}
		}
	}

	private void playSource(final SongSourceModel source) {
		// Starts playback on the shared player before opening the now-playing screen.
		// FLAG_ACTIVITY_CLEAR_TOP reuses a now-playing activity already in the stack and closes
		// any activities above it.
		RDIOPlayer.getPlayer().play(source);

		Intent intent = new Intent(this, NowPlayingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_NOWPLAYING);
	}
}
