/*
 * Section header: a single-line, white, shadowed label that ellipsizes at the end, over a
 * top-to-bottom blue gradient, with 16 dip of left padding and 2 dip on the other sides.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonix.android.utils.UIUtils;

public class ListHeaderView extends LinearLayout {

	protected TextView textView;
	static int[] bgColors = { 0xff5092c2, 0xff2376ae };

	public ListHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public ListHeaderView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		GradientDrawable underLine = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bgColors);
		textView = new TextView(context);
		textView.setTextColor(0xffffffff);
		textView.setTextSize(14);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setSingleLine();
		textView.setShadowLayer(1.2f, 1.2f, 1.2f, 0xaa000000);
		this.setBackgroundDrawable(underLine);
		int padAmt = UIUtils.dipToPixel(2.0f);
		setPadding(UIUtils.dipToPixel(16.0f), padAmt, padAmt, padAmt);
		addView(textView);
	}

	public void setText(String str, String details) {
		String txt;
		// Both parts are HTML-encoded before being wrapped, so only the first is bold and
		// characters such as & or < show literally; e.g. ("A&B", " - 3") renders A&B in bold
		// followed by " - 3".
		txt = String.format("<b>%s</b>%s", TextUtils.htmlEncode(str), TextUtils.htmlEncode(details));
		Spanned spanned = Html.fromHtml(txt);
		textView.setText(spanned);
	}

	public void setText(String str) {
		setText(str, "");
	}
}
