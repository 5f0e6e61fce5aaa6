/*
 * Base adapter that shows the rows of a ListModel and switches between a loading view and a
 * content view as the model loads. It listens to the model, the Session and ImageCache. Model
 * callbacks refresh the list and hide the loading view, while subclasses supply onSessionReady,
 * newView and bindView. setModel swaps the model being listened to and starts loading when needed,
 * and finish drops every registration made here.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

public abstract class ListModelAdapter<TModel> extends BaseAdapter implements Model.Listener, Session.SessionListener, ImageCache.Listener
{
	private static final String TAG = "ListModelAdapter";
	
	protected ListModel model;
	protected ImageCache imageCache;
	protected View contentView;
	protected View loadingView;
	protected int lastCount;
	
	protected ListModelAdapter(Context context, View contentView, View loadingView, ListModel model)
	{
		this.contentView = contentView;
		this.loadingView = loadingView;
		lastCount = 0;
		imageCache = ImageCache.getInstance();
		imageCache.addListener(this);
		
		Session session = Session.getInstance();
		session.addListener(this);

		// Starts in the loading state; onModelLoaded or onModelError later shows the content.
		showLoadingIndicator(true);

		// When the session is not connecting, onSessionReady is queued through EventQueue rather
		// than called inside this constructor, where a subclass's own fields are not yet
		// initialised.
		if (!Session.getInstance().isConnecting()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					onSessionReady();
				}
			});
		}
		
		setModel(model);
	}
	
	public void finish()
	{
		Session.getInstance().removeListener(this);
		imageCache.removeListener(this);
		setModel(null);
	}
	
	public void onImageCacheUpdated()
	{
		notifyDataSetChanged();
	}
	
	public void onSessionConnecting()
	{
		Log.info(TAG, "Session connecting");
	}

	public void onSessionError(Exception e)
	{
		Log.info(TAG, "Session error" + e);
	}

	public abstract void onSessionReady();
	
	/**
	 * Either view may be null; only the ones given are toggled.
	 */
	protected void showLoadingIndicator(boolean loading) {
		if (loadingView != null) loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (contentView != null) contentView.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	public void setModel(ListModel model)
	{
		// Detaches from the old model first so its later callbacks no longer reach this adapter.
		if (this.model != null) this.model.removeListener(this);
		this.model = model;
		if (this.model != null) {
			model.addListener(this);
			// Three cases: a loaded, idle model is handled at once as a finished load; an
			// unloaded, idle model starts load(); a load already in progress reports back through
			// the listener methods.
			if (model.isLoaded() && !model.isLoading()) {				
				onModelLoaded(model);
			} else {
				if (!model.isLoaded() && !model.isLoading()) {
					model.load();
				}
			}
		}
		notifyDataSetChanged();
	}
	
	public ListModel getModel()
	{
		return model;
	}
	
	public void onModelError(Model model)
	{
		notifyDataSetChanged();
		showLoadingIndicator(false);
	}

	public void onModelLoaded(Model model)
	{
		notifyDataSetChanged();
		showLoadingIndicator(false);
	}

	public void onModelStartedLoading(Model model)
	{
		showLoadingIndicator(true);
	}

	@Override
	public boolean isEmpty()
	{
		return super.isEmpty();
	}
	
	public int getCount()
	{
		int newCount;

		if (model == null || model.list == null) {
			Log.warning(TAG, "model is null, or model's backing list is null.  returning 0.");
			newCount = 0;
		} else {
			newCount = model.list.size();
		}

		// Also notifies observers whenever the size differs from the previous call, for example
		// going from 0 to 12 rows after a load.
		if (newCount != lastCount) {
			Log.info(TAG, "ListModelAdapter getCount() invoked, but last known count (" + lastCount + ") doesn't match new count (" + newCount + "), notifying the adapter that the data set has changed and updating count.");
			lastCount = newCount;
			notifyDataSetChanged();
		}

		return newCount;
	}

	public Object getItem(int pos)
	{
		return getModelItem(pos);
	}

	public long getItemId(int pos)
	{
		return pos;
	}
	
	public TModel getModelItem(int pos)
	{
		// Returns null instead of throwing when there is no model or pos is past the end, so
		// bindView must accept a null item.
		return (model == null || model.list == null || pos >= model.list.size())
			? null
			: (TModel)model.list.elementAt(pos);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		// Reuses the recycled view when one is given. Either way the row is rebound to the item at
		// position.
		if (convertView != null) {
			view = convertView;
		} else {
			view = newView(position, parent);
		}
		TModel itemModel = getModelItem(position);
		bindView(itemModel, position, view);
		return view;
	}
	
	protected abstract void bindView(TModel model, int position, View view);
	protected abstract View newView(int position, ViewGroup parent);
	
}
