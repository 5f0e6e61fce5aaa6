package com.cyvonix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvonix.android.ui.views.BaseSongSourceModelView;
import com.cyvonix.android.utils.AndroidSubscriptionMonitor;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

/**
 * An RDIOActivity showing a ListModel of T in a list. The content must hold a ListView with id
 * android.R.id.list; android.R.id.empty, when present, becomes its empty view. Subclasses create
 * the adapter, load the model and handle selection, and may add a header row before the adapter
 * is set.
 */
public abstract class BaseListActivity<T> extends RDIOActivity
{
	private static final String TAG = "BaseListActivity";
	private static final int DIALOG_RADIO_FAILED = 51;

	/**
	 * Set in a subclass constructor to use another layout; it must have the ids of list_content.
	 */
	protected int contentLayoutRes = R.layout.list_content;
	protected ListAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// RDIOActivity looks up the offline and login indicators in onCreate, so the content is
		// set first.
		setContentView(contentLayoutRes);
		super.onCreate(savedInstanceState);
		addHeaderView();
		createAdapter();
		getListView().setAdapter(adapter);
		if (showNowPlayingIndicator()) {
			NowPlayingActivityAdapter.adapt(this);
		} else {
			View notifier = findViewById(R.id.nowplayingnotifier);
			if (notifier != null) notifier.setVisibility(View.GONE);
		}
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		View list = findViewById(android.R.id.list);
		if (!(list instanceof ListView)) {
			throw new RuntimeException("Content must have a ListView whose id attribute is 'android.R.id.list'");
		}
		listView = (ListView)list;
		View empty = findViewById(android.R.id.empty);
		if (empty != null) listView.setEmptyView(empty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView)parent, v, position, id);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Embedded screens show no subscription dialogs; with no context the monitor keeps its
		// messages for the next screen that can.
		if (!canShowSubscriptionDialog()) AndroidSubscriptionMonitor.getInstance().setContext(null);
		if (mustSignIn()) showSignin();
	}

	@Override
	protected void onDestroy()
	{
		if (adapter != null) adapter.finish();
		super.onDestroy();
	}

	/**
	 * RDIOActivity's handler reads the session its onCreate keeps only when the offline indicator
	 * is shown, so screens without the indicator check sign-in here themselves.
	 */
	@Override
	public void onSessionReady()
	{
		if (showOfflineIndicator()) {
			super.onSessionReady();
		} else if (mustSignIn()) {
			Log.info(TAG, "No user key, going to sign in");
			showSignin();
		}
	}

	private boolean mustSignIn()
	{
		return shouldCheckSignedIn() && Session.getInstance().getUserKey() == null;
	}

	public ListView getListView()
	{
		return listView;
	}

	/**
	 * position is a model index: subclasses with header rows take them off first, so a header
	 * click arrives as -1 and is ignored, as are rows without a model.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (adapter == null || position < 0 || position >= adapter.getCount()) return;
		T item = adapter.getModelItem(position);
		if (item != null) onModelSelected(item, position);
	}

	protected void addContextMenu()
	{
		registerForContextMenu(getListView());
	}

	/**
	 * The menu position is the raw list position, header rows included, as MenuBuilder expects.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) return;
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		Object focus = getMenuFocus(position);
		if (!(focus instanceof SongSourceModel)) return;
		SongSourceModel model = (SongSourceModel)focus;
		if (!model.canSample() && !model.canStream()) return;
		menu.setHeaderTitle(model.getName());
		MenuBuilder.makeMenu(this, menu, v, getMenuContext(), focus, position);
	}

	protected Object getMenuContext()
	{
		return null;
	}

	protected Object getMenuFocus(int position)
	{
		return (position < 0 || adapter == null) ? null : adapter.getModelItem(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return createOptionsMenu() && super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_RADIO_FAILED) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.artistDetail_radioFail)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs in onCreate after the content is set and before the adapter is.
	 */
	protected void addHeaderView()
	{
	}

	protected boolean showNowPlayingIndicator()
	{
		return true;
	}

	protected boolean createOptionsMenu()
	{
		return true;
	}

	protected boolean shouldCheckSignedIn()
	{
		return true;
	}

	protected boolean canShowSubscriptionDialog()
	{
		return true;
	}

	/**
	 * Called for every model the adapter reports loaded.
	 */
	public void onModelLoaded(Model model)
	{
	}

	/**
	 * Sets adapter; onCreate then attaches it to the list.
	 */
	protected abstract void createAdapter();

	public abstract void loadModel();

	public abstract void onModelSelected(T model, int position);

	/**
	 * Shows the list while loaded and R.id.loading while loading. The model is loaded once the
	 * session is ready and signed in.
	 */
	public abstract class ListAdapter extends ListModelAdapter<T>
	{
		public ListAdapter(Context context, ListModel model)
		{
			super(context, BaseListActivity.this.getListView(), BaseListActivity.this.findViewById(R.id.loading), model);
		}

		public void onSessionReady()
		{
			if (Session.getInstance().isLoggedIn()) loadModel();
		}

		public void onImageCacheUpdated(String url)
		{
			onImageCacheUpdated();
		}

		protected void bindView(T model, int position, View view)
		{
			if (model != null) ((BaseSongSourceModelView)view).setModel((SongSourceModel)model);
		}

		@Override
		public void onModelLoaded(Model model)
		{
			super.onModelLoaded(model);
			BaseListActivity.this.onModelLoaded(model);
		}
	}
}
