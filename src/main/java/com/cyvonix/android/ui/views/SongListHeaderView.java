/*
 * Abstract header for a song list: a tinted block with an optional image, a bold first line that
 * shares a row with the offline indicator, and two grey lines below. The constructor creates the
 * views and the indicator. Subclasses then call layout, which adds the views with relative rules
 * working up from the bottom, and setModel fills the text.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.SongSourceModel;

abstract public class SongListHeaderView<TModel extends SongSourceModel> extends BaseSongSourceModelView<TModel> {

	protected ImageView imageView;

	protected LinearLayout firstLineWrapper;
	protected TextView firstLineText;
	protected TextView secondLine;
	protected TextView thirdLine;
	protected TextView thirdLineDetail;

	public SongListHeaderView(Context c) {
		this(c, false);
	}

	/**
	 * showSyncReadOnly is passed on to addOfflineIndicator, and RadioHeaderView is the one that
	 * passes true.
	 */
	public SongListHeaderView(Context c, boolean showSyncReadOnly) {
		super(c);
		this.setBackgroundColor(0xffe7eef3);

		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
		d.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(0xffe7eef3));
		// Replaces the plain colour set above: the header turns transparent while pressed and
		// shows the same tint otherwise.
		this.setBackgroundDrawable(d);

		UIUtils.setDIPPadding(this, 7, 6, 12, 8);

		firstLineWrapper = new LinearLayout(c);
		// id comes from the superclass. Each view takes the current value and then increments it,
		// giving the distinct ids that layout's RIGHT_OF and ABOVE rules refer to.
		firstLineWrapper.setId(id++);
		firstLineText = new TextView(c);
		firstLineText.setTextColor(Color.BLACK);

		firstLineText.setTextSize(16);
		firstLineText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		firstLineText.setSingleLine();
		firstLineText.setEllipsize(TextUtils.TruncateAt.END);
		firstLineText.setId(id++);

		secondLine = new TextView(c);
		secondLine.setTextSize(13);
		secondLine.setTextColor(0xffa1abb3);
		secondLine.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		secondLine.setSingleLine();
		secondLine.setEllipsize(TextUtils.TruncateAt.END);
		secondLine.setId(id++);

		thirdLine = new TextView(c);
		thirdLine.setTextSize(13);
		thirdLine.setTextColor(0xffa1abb3);
		thirdLine.setSingleLine();
		thirdLine.setEllipsize(TextUtils.TruncateAt.END);
		thirdLine.setId(id++);

		thirdLineDetail = new TextView(c);
		thirdLineDetail.setTextSize(13);
		thirdLineDetail.setTextColor(0xffa1abb3);
		thirdLineDetail.setSingleLine();
		thirdLineDetail.setEllipsize(TextUtils.TruncateAt.END);
		thirdLineDetail.setId(id++);

		// Creates offlineIndicator, which layout later places inside firstLineWrapper, so this
		// must run before layout.
		addOfflineIndicator(showSyncReadOnly);
	}

	/**
	 * Call once, after the subclass sets imageView if it wants one. A second call would add views
	 * that already have a parent, which Android rejects with IllegalStateException.
	 */
	protected void layout(Context c) {
		// Fixes every header row at 76dp tall, filling the list's width.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UIUtils.dipToPixel(76));
		this.setLayoutParams(lp);

		RelativeLayout.LayoutParams p;

		if (imageView != null) {
			p = new RelativeLayout.LayoutParams(UIUtils.dipToPixel(49), UIUtils.dipToPixel(49));
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			this.addView(imageView, p);
		}

		// third line
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The third line is anchored to the bottom, and the second and first lines stack upward
		// from it with ABOVE rules, so it must have an id before these rules are set.
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (imageView != null) {
			p.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		}
		thirdLine.setPadding(UIUtils.dipToPixel(4), 0, 0, 0);
		this.addView(thirdLine, p);

		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.RIGHT_OF, thirdLine.getId());
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(thirdLineDetail, p);

		// second line
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ABOVE, thirdLine.getId());
		if (imageView != null) {
			p.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		}
		secondLine.setPadding(UIUtils.dipToPixel(4), 0, 0, 0);
		this.addView(secondLine, p);

		// first line
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ABOVE, secondLine.getId());
		if (imageView != null) {
			p.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

		}
		p.addRule(RelativeLayout.ABOVE, secondLine.getId());
		firstLineWrapper.setPadding(UIUtils.dipToPixel(4), 0, 0, 0);
		this.addView(firstLineWrapper, p);

		// put first line and sync button in the wrapper
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the title take the remaining width and ellipsize, so the indicator stays
		// at the right end instead of being pushed off.
		lllp.weight = 1;
		firstLineWrapper.addView(firstLineText, lllp);
		lllp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lllp.gravity = Gravity.RIGHT;
		firstLineWrapper.addView(offlineIndicator, lllp);

	}

	/**
	 * Only the title colour changes; the other lines keep their fixed grey.
	 */
	public void setFirstLineColor(int c) {
		firstLineText.setTextColor(c);
	}
}
