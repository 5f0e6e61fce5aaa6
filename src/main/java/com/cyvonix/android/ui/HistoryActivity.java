/*
 * Lists the signed-in user's recently played items under a dashboard header, as a screen hosted
 * inside a DashboardActivityGroup. It overrides hooks of the base list activity: addHeaderView
 * builds the header, loadModel supplies the play history, and createAdapter's adapter either
 * passes a loaded list to normal handling or, when the history is empty, swaps the whole content
 * view for a hand-built message layout. The header takes list row 0, so menu focus and clicks
 * shift positions down by one. The header's toggle opens and closes a dashboard popup, which pause
 * and destroy also close.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvonix.android.ui.views.QueueItemView;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.PlayHistory;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;

public class HistoryActivity extends BaseListActivity<SongSourceModel>
{
	private static final String TAG = "HistoryActivity";
	/**
	 * Null until the toggle is first tapped. Each opening replaces it with a new window.
	 */
	private PopupWindow popupWindow;
	/**
	 * Parent group, set in addHeaderView. onSearchRequested depends on it.
	 */
	private DashboardActivityGroup dashboardGroup;
    /**
     * Inflated once in addHeaderView. The empty-history layout moves this same view out of the
     * list into its own container.
     */
    private View headerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addContextMenu();
	}

	@Override
	protected void onDestroy()
	{
		// Closing an open popup here keeps it from outliving the activity's window.
		if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
		super.onDestroy();
	}

	@Override
    public void onPause()
    {
		// Also closed on pause, so the screen comes back with the popup hidden.
		if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
		super.onPause();
    }
	
	@Override
	public void addHeaderView()
	{
		ListView list = getListView();
		// Assumes the layout supplies an empty view, since getEmptyView would return null
		// otherwise. It is hidden and detached so the list no longer toggles it.
		list.getEmptyView().setVisibility(View.GONE);
		list.setEmptyView(null);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.dashboard_mode_header, null);
		list.addHeaderView(headerView);
		
		// The cast throws ClassCastException unless this activity runs inside a
		// DashboardActivityGroup.
		dashboardGroup = (DashboardActivityGroup) getParent();
		
		ImageView headerIcon = (ImageView) findViewById(R.id.dashboardModeIcon);
		headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_history));
		
		TextView headerLabel = (TextView) findViewById(R.id.dashboardModeLabel);
		headerLabel.setText(R.string.dashboard_History);
		
		ImageButton modeToggleButton = (ImageButton) headerView.findViewById(R.id.dashboardModeToggle);
		modeToggleButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view)
			{
				// A tap closes an open popup. Otherwise it builds a fresh popup view and window
				// every time.
				if (popupWindow!=null && popupWindow.isShowing()){
					Log.info(TAG, "Dismissing dashboard mode popup window");
					popupWindow.dismiss();
				} else {
					Log.info(TAG, "Opening dashboard mode popup window");
					DashboardPopupView popupView = new DashboardPopupView(HistoryActivity.this, dashboardGroup);
					popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
					popupView.setPopupWindow(popupWindow);
					popupWindow.setOutsideTouchable(true);
					popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
					// Anchored under the toggle and raised by 5 dip through a negative y offset
					// converted to pixels.
					popupWindow.showAsDropDown((ImageView) findViewById(R.id.dashboardModeToggle),
							0, UIUtils.dipToPixel(-5));
				}
			}
		});
	}

	@Override
	public void loadModel()
	{
		Session session = Session.getInstance();
		// History is requested only for a signed-in, online session. Otherwise setModel is not
		// called here.
		if (session.isLoggedIn() && session.isOffline() == false) {
			long userID = session.getCurrentUser().getID();
            adapter.setModel(PlayHistory.recentlyPlayedForUser(userID));
            Log.error(TAG, "set model for history");
		}
	}

	@Override
	protected void createAdapter()
	{
		// No model is passed here; loadModel later provides one through setModel.
		adapter = new ListAdapter(this, null) {
			@Override
			public View newView(int position, ViewGroup parent)
			{
				return new QueueItemView(HistoryActivity.this);
			}

			@Override
			public void onModelError(Model model)
			{
				Log.error(TAG, "Failed to load play history model");
			}
			
			@Override
			public void onModelLoaded(Model model)
			{
				// The cast to PlayHistory ties this adapter to the model set in loadModel. An
				// empty list rebuilds the screen by hand instead of showing rows.
				if (((PlayHistory)model).list.size() == 0) {
					Log.warning(TAG, "Empty history");
					
					LinearLayout container = new LinearLayout(HistoryActivity.this);
					// -1 for both dimensions is MATCH_PARENT, so the container fills the window.
					container.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
					container.setOrientation(LinearLayout.VERTICAL);
					container.setBackgroundColor(Color.WHITE);
					// A view can have only one parent, so the header leaves the list before
					// joining the new container. removeViewInLayout skips the layout request that
					// removeView would make.
					if (headerView.getParent() instanceof ViewGroup) {
						((ViewGroup) headerView.getParent()).removeViewInLayout(headerView);
					}
					container.addView(headerView);
					// The 150 is in pixels and lifts the centred message away from the bottom
					// edge.
					container.setPadding(0, 0, 0, 150);
					
					LinearLayout emptyView = new LinearLayout(HistoryActivity.this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					params.gravity = Gravity.CENTER;
					emptyView.setGravity(Gravity.CENTER);
					emptyView.setLayoutParams(params);
					emptyView.setOrientation(LinearLayout.VERTICAL);
					emptyView.setPadding(50, 0, 50, 0);
					
					TextView emptyTitle = new TextView(HistoryActivity.this);
					emptyTitle.setText(R.string.history_emptyTitle);
					emptyTitle.setTextAppearance(HistoryActivity.this, R.style.DashboardEmptyTitle);
					emptyTitle.setGravity(Gravity.CENTER);
					emptyView.addView(emptyTitle);
					
					TextView emptyMessage = new TextView(HistoryActivity.this);
					emptyMessage.setText(R.string.history_emptyMessage);
					emptyMessage.setTextAppearance(HistoryActivity.this, R.style.DashboardEmptyMessage);
					emptyMessage.setGravity(Gravity.CENTER);
					emptyView.addView(emptyMessage);
					
					container.addView(emptyView);
					
					// A hidden ListView with the android.R.id.list id stays in the new layout, so
					// lookups of the list by that id still succeed after setContentView.
					ListView list = new ListView(HistoryActivity.this);
					list.setId(android.R.id.list);
					list.setVisibility(View.GONE);
					container.addView(list);
					
					HistoryActivity.this.setContentView(container);
				} else {
					// A non-empty history takes the normal adapter path.
					super.onModelLoaded(model);
				}
			}
		};
	}

	@Override
	protected boolean showNowPlayingIndicator()
	{
		return false;
	}

	@Override
	protected boolean showOfflineIndicator()
	{
		return false;
	}

	@Override
	protected boolean createOptionsMenu()
	{
		return false;
	}

	@Override
    protected boolean canShowSubscriptionDialog()
    {
	    return false;
    }
	
	@Override
	protected boolean shouldCheckSignedIn()
	{
		return false;
	}
	
	@Override
	protected boolean shouldCheckPlayingElsewhere()
	{
		return false;
	}

	@Override
	protected Object getMenuFocus(int position)
	{
		// Row 0 is the header and has no item. Row n maps to model item n-1, for example row 3 to
		// item 2.
		if (position == 0) return null;
		
		return adapter.getModelItem(position-1);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Shifts by one so the base class receives model indices instead of list rows that count
		// the header.
		super.onListItemClick(l, v, position-1, id);
	}

	@Override
	public boolean onSearchRequested()
	{
		// Searches go to the parent group. dashboardGroup must already have been set by
		// addHeaderView.
		return dashboardGroup.onSearchRequested();
	}
	
	@Override
	public void onModelSelected(SongSourceModel model, int position)
	{
		// A Song plays at once and opens NowPlayingActivity. CLEAR_TOP reuses an instance already
		// in the task by removing the activities above it. Any other source opens its own song
		// list.
		if (model instanceof Song) {
			RDIOPlayer.getPlayer().play(model);
			
			final Intent intent = new Intent(this, NowPlayingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivityForResult(intent, REQUEST_NOWPLAYING);
		} else {
			Intent intent = SongListActivity.getActivityForModel(this, model);
			startActivityForResult(intent, REQUEST_GENERIC);
		}
	}
}
