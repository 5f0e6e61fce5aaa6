/*
 * Base for list views of a song source that keeps an offline indicator and an optional sync
 * progress bar in step with the OfflineStore. setModel stores the model and its key, refreshes the
 * indicator and registers the view with the store. Store callbacks then match events against the
 * key and update the indicator, the hint text and the progress bar. The listeningToOfflineStore
 * flag keeps setModel and attach from adding the listener twice, and lets detach remove it.
 * Subclasses create the indicator or progress bar before layout and may override showSyncHintText
 * and setSyncHintText.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyvonix.android.ui.R;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.utils.Log;

public abstract class BaseSongSourceModelView<TModel extends SongSourceModel>
			 extends RelativeLayout
			 implements ModelView, OfflineStore.Listener {

	@SuppressWarnings("unused")
	private static final String TAG = "BaseSongSourceModelView";

    public static boolean useCustomProgressBarStyle = false;

	/**
	 * One counter shared by all instances and subclasses, handing out view ids for the indicator,
	 * the progress bar and subclass children.
	 */
	protected static int id = 1;
	protected TModel model;
	protected boolean listeningToOfflineStore;
	protected String modelKey;

	protected OfflineIndicatorView offlineIndicator;
	protected ProgressBar offlineProgressBar;

	public BaseSongSourceModelView(Context context) {
		super(context);
	}

	public BaseSongSourceModelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseSongSourceModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public void setModel(TModel source) {
		this.model = source;
        this.modelKey = source.getKey();

		// Registers only when the view has an indicator or a progress bar, whereas
		// onAttachedToWindow registers only when an indicator exists.
		if (offlineIndicator != null || offlineProgressBar != null) {
			if (offlineIndicator != null) {
				offlineIndicator.update(model);
			}

			if (!listeningToOfflineStore) {
				OfflineStore.getInstance().addListener(this);
				listeningToOfflineStore = true;
			}

			if (offlineProgressBar != null) {
				hideOfflineProgress();
			}
		}

		// States "d" and "p" both show "Waiting to sync", "c" and "x" clear the hint, and any
		// other state leaves it as it was.
		if (this.showSyncHintText()) {
			String state = OfflineStore.getInstance().getSourceState(model);
			if (state.contentEquals("d")) {
				setSyncHintText("Waiting to sync");
			} else if (state.contentEquals("p")) {
				setSyncHintText("Waiting to sync");
			} else if (state.contentEquals("c") || state.contentEquals("x")) {
				setSyncHintText("");
			}
		}
	}

	public TModel getModel() {
		return model;
	}

	@Override
	public void setBackgroundColor(int color) {
		// The pressed state uses colour 0, which is transparent. It must be added before the empty
		// state set, which matches every state and would otherwise always win.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0));
		background.addState(new int[] {}, new ColorDrawable(color));
		this.setBackgroundDrawable(background);
	}

	protected void addOfflineIndicator(boolean readOnly) {
		this.addOfflineIndicator(readOnly, false);
	}

	/**
	 * Read-only indicators get no click listener; otherwise the listener is built with this view
	 * and the confirmOnPendingRemoval flag.
	 */
	protected void addOfflineIndicator(boolean readOnly, boolean confirmOnPendingRemoval) {
		if (readOnly) {
			offlineIndicator = new ReadOnlyOfflineIndicator(getContext());
		} else {
			offlineIndicator = new OfflineIndicatorView(getContext());
		}
		offlineIndicator.setId(id++);

		if (!readOnly){
			offlineIndicator.setOnClickListener(new OfflineIndicatorView.OnClickListener(this, confirmOnPendingRemoval));
		}
	}

	public OfflineIndicatorView getOfflineIndicator() {
		return offlineIndicator;
	}

	protected void addOfflineProgressBar() {
        if (useCustomProgressBarStyle) {
            offlineProgressBar = new ProgressBar(getContext(), null, 0, R.style.MIUIProgressBarStyleHorizontal);
        } else {
            offlineProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        }
		Drawable progressDrawable = getContext().getResources().getDrawable(R.drawable.sync_progress);
		offlineProgressBar.setProgressDrawable(progressDrawable);
		offlineProgressBar.setId(id++);
		hideOfflineProgress();
	}

	protected void showOfflineProgress() {
		offlineProgressBar.setVisibility(View.VISIBLE);
	}

	protected void hideOfflineProgress() {
		offlineProgressBar.setVisibility(View.GONE);
	}

	/**
	 * By default there is no hint text; subclasses that show one override both this and
	 * setSyncHintText.
	 */
	protected boolean showSyncHintText() {
		return false;
	}

	protected void setSyncHintText(CharSequence str) {
	}
	
	public void onOfflineStoreReady() {
		offlineIndicator.update(model);
	}

	public void onOfflineStoreSourceChanged(String sourceKey, String state) {
		// Compared with modelKey, which a subclass may replace with a different form of key after
		// setModel.
		if (sourceKey.equals(this.modelKey)) {
			Log.info("BaseSongSourceModelView", "source state changed for " + sourceKey + " -- new state: " + state);
			offlineIndicator.update(state);

			if (state.contentEquals("d")) {
				setSyncHintText("Waiting to sync");
			} else if (state.contentEquals("p")) {
				setSyncHintText("Waiting to sync");
			} else if (state.contentEquals("c") || state.contentEquals("x")) {
				setSyncHintText("");
			}

			if (offlineProgressBar != null) {
				// For "d" the bar is left as it is; for other states it is hidden only once it has
				// reached 100.
				if ("d".equals(state)) {
					// nothing to do while the download is only requested
				} else if (offlineProgressBar.getProgress() >= 100) {
					hideOfflineProgress();
				}
			}
		}
	}
	
	public void onOfflineStoreStateChanged(String newState) {}

	public void onOfflineStoreSourceFetching(String sourceKey, int percentComplete, int songsComplete, int songsTotal, int kbps) {
		Song pendingSong = OfflineStore.getInstance().getPendingSong();
		String myKey = model.getKey();

		// Events for other sources hide a visible bar and return, unless the store's pending song
		// has this model's key.
		if (!sourceKey.equals(myKey) &&
				(pendingSong == null || !pendingSong.getKey().equals(myKey))) {
			if (offlineProgressBar != null && offlineProgressBar.getVisibility() == View.VISIBLE) {
				hideOfflineProgress();
			}
			return;
		}

		Log.info("BaseSongSourceModelView", "fetching " + this.model.getName() + " pct=" + percentComplete);

		if (percentComplete < 100) {
			offlineIndicator.setDownloadingNow();
			if (showSyncHintText())
				setSyncHintText("Syncing");
		} else if (percentComplete == 100) {
			// At exactly 100 the indicator is set to state "c" and the hint is cleared.
			offlineIndicator.update("c");
			setSyncHintText("");
		}

		if (offlineProgressBar != null) {
			int progress = getOfflineProgress(percentComplete);

			Log.info("BaseSongSourceModelView", "current progress = " + progress);

			// The bar shows at least 10 so it is visible from the start; e.g. 3 percent shows as
			// 10, while 45 stays 45.
			if (progress < 10) {
				progress = 10;
			}

			offlineProgressBar.setProgress(progress);
			if (offlineProgressBar.getVisibility() == View.GONE) {
				showOfflineProgress();
			}
		}
	}

	protected int getOfflineProgress(int percentComplete) {
		// Song models use the store's progress for the pending song rather than the source
		// percentage.
		if (model instanceof Song) {
			return OfflineStore.getInstance().getPendingSongProgress();
		} else {
			return percentComplete;
		}
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (offlineIndicator != null && !listeningToOfflineStore) {
			OfflineStore.getInstance().addListener(this);
			listeningToOfflineStore = true;
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (listeningToOfflineStore) {
			OfflineStore.getInstance().removeListener(this);
			listeningToOfflineStore = false;
		}
	}
}
