/*
 * Now-playing queue row showing a song's name and creator, with a track-number column on the left
 * that turns blue and bold while this row's song is the player's current song. The row registers
 * with the player in its constructor, registers again on attach if needed and unregisters on
 * detach. setModel and playerSongChanged both run checkCurrentState, which restyles the number
 * only when the current-song flag flips.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.player.RDIOPlayer;

public class NowPlayingSongView extends SongSourceItemView<Song> implements RDIOPlayer.Listener {
	private TextView indexText;

	private RDIOPlayer player;
	private boolean isCurrentSong;
	private boolean listeningToPlayer;
	/**
	 * Computed once, by the first instance, as the width of "999" in the index font; the index
	 * column is this width plus 20 pixels.
	 */
	private static float maxIndexWidth = -1;

	private int indexColor = 0xff666666;
	private int currentSongIndexColor = 0xff33adff;

	public NowPlayingSongView(Context context) {
		super(context);
		indexText = new TextView(context);
		indexText.setTextSize(14);
		indexText.setTextColor(indexColor);
		indexText.setSingleLine(true);

		if (maxIndexWidth == -1) {
			maxIndexWidth = indexText.getPaint().measureText("999");
		}

		textView.setTextColor(0xffffffff);
	    detailTextView.setTextColor(0xff99a2a9);
	    detailTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		this.addOfflineIndicator(false);
		offlineIndicator.setTheme(OfflineIndicatorView.Theme.DARK);
		// Starts false to match the normal index colour set above, so updateForCurrentState only
		// needs to run when the flag changes.
		isCurrentSong = false;

		player = RDIOPlayer.getPlayer();
		player.addListener(this);
		listeningToPlayer = true;

		layout(context);
	}

	@Override
    protected void layout(Context context) {
		super.layout(context);
		indexText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) maxIndexWidth + 20, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		UIUtils.setDIPPadding(indexText, 0, 10, 10, 0);
		UIUtils.setDIPPadding(textView, leftPadding + 30, topPadding, 40, 0);
		UIUtils.setDIPPadding(detailTextView, leftPadding + 30, 5, rightPadding, 0);

		// Inserted at child index 0 after the base layout runs and aligned to the parent's left;
		// the text and detail views get 30 dip more left padding to clear it.
		addView(indexText, 0, params);
	}

	@Override
	public void setModel(Song song) {
		super.setModel(song);
		textView.setText(song.getName());
		detailTextView.setText(song.getCreator());

		checkCurrentState();
	}

	public void setIndex(int index) {
		indexText.setText(index + "");
	}

	private void updateForCurrentState() {
		if (isCurrentSong) {
			indexText.setTextColor(currentSongIndexColor);
			indexText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else {
			indexText.setTextColor(indexColor);
			indexText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	private void checkCurrentState() {
		checkCurrentState(player.getCurrentSong());
	}

	private void checkCurrentState(Song currentSong) {
		boolean was = isCurrentSong;
		if (currentSong == null || getModel() == null) {
			isCurrentSong = false;
		} else {
			// The row is current when the player's song has the same ID as this row's model; no
			// current song or no model counts as not current.
			isCurrentSong = (currentSong.getID() == getModel().getID());
		}

		if (isCurrentSong != was) {
			updateForCurrentState();
		}
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!listeningToPlayer) {
			player.addListener(this);
			listeningToPlayer = true;
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (listeningToPlayer) {
			player.removeListener(this);
			listeningToPlayer = false;
		}
	}

	public void playerSongChanged(Song song) {
		checkCurrentState(song);
	}

	/**
	 * This row ignores every player callback except song changes.
	 */
	public void playerStateChanged(int state) {
	}
	
	public void playerSourceChanged(SongSourceModel source) {}

	@Override
	public void playbackProgressChanged(int positionSeconds, int total, int percent, int bufferingPercent) {
	}

	@Override
	public void playerIsBuffering(boolean buffering) {
	}

	@Override
	public void playerPlayingElsewhere(boolean logout) {
	}
}
