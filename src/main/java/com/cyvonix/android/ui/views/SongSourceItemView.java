/*
 * Builds a list row for a song source, placed with RelativeLayout rules: a title, an optional
 * detail line, an optional left icon and, when the superclass supplies an offline indicator, a
 * right-aligned indicator with a sync hint below it. The constructor only creates and styles the
 * three text views, and layout(Context) later attaches them. It picks a 49dp single-line row or a
 * 64dp two-line row from oneLineWhenLandscape and the current orientation. The padding fields
 * carry spacing from one step of layout to the next. The offline progress hooks swap the detail
 * line for the progress bar, which sits in the same place under the title.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.utils.Log;

/**
 * View to show a SongSource's icon, title, detail text and a sync/offline indicator.
 * <p/>
 * When {@link SongSourceItemView#oneLineWhenLandscape} is true, landscape uses a single line and the
 * detail text is not shown.  Override {@link SongSourceItemView#showSyncHintText()} to show a sync/offline
 * hint text under the offline indicator image.
 * <p/>
 */
public class SongSourceItemView<TModel extends SongSourceModel> extends BaseSongSourceModelView<TModel> {
	final static private String TAG = "SongSourceItemView";

	protected TextView textView;
	protected TextView detailTextView;
    protected TextView syncTextView;

    protected ImageView imageView;
    protected int topPadding;
    protected int leftPadding;
    protected int rightPadding;

    protected boolean oneLineWhenLandscape;

	public SongSourceItemView(Context context) {
		super(context);

        textView = new TextView(context);
        textView.setTextSize(14);
        // Each child gets its own id so the RIGHT_OF and BELOW rules in layout can point at it;
        // id++ takes the next value from a counter that is not declared in this class.
        textView.setId(id++);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        detailTextView = new TextView(context);
        detailTextView.setTextSize(13);
        detailTextView.setId(id++);
        detailTextView.setSingleLine(true);
        detailTextView.setEllipsize(TextUtils.TruncateAt.END);

        syncTextView = new TextView(context);
        syncTextView.setTextSize(11);
        syncTextView.setId(id++);
        syncTextView.setSingleLine(true);

        // default to available text colours
        setTextColours(true);
    }

    /**
     * Colours are ARGB ints. Enabled text is opaque (alpha 0xff); disabled text keeps the same RGB
     * at alpha 0x33, about 20% opacity, so the row looks faded rather than recoloured.
     */
    protected void setTextColours(boolean enabled) {
        if(enabled) {
            textView.setTextColor(0xff333333);
            detailTextView.setTextColor(0xffa1abb2);
            syncTextView.setTextColor(0xffa1abb2);
        } else {
            textView.setTextColor(0x33333333);
            detailTextView.setTextColor(0x33a1abb2);
            syncTextView.setTextColor(0x33a1abb2);
        }

    }

    /**
     * If oneLineWhenLandscape is true, use a single line of layout in landscape.
     * @param context   Context to be used for the layout.
     */
    protected void layout(Context context) {

        // Each call adds the children again, so this must run only once per view: a second call
        // would re-add views that already have a parent, which Android rejects.
        boolean oneLine = (oneLineWhenLandscape && isLandscape());


        // Row height in dip is 49 for the single-line landscape row and 64 otherwise, converted to
        // pixels for the list's LayoutParams.
        int height = oneLine ? 49 : 64;

        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, UIUtils.dipToPixel(height)));

        // With an indicator the row's right padding drops to 0, because the indicator adds its own
        // 10dp on each side.
        if (offlineIndicator == null) {
            UIUtils.setDIPPadding(this, 10, 0, 10, 5);
        } else {
            UIUtils.setDIPPadding(this, 10, 0, 0, 5);
        }

        // add icon
        if (imageView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UIUtils.dipToPixel(49), UIUtils.dipToPixel(49));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.addView(imageView, params);
        }

        // There is a 10dp gap after the icon only when an icon exists, and no top padding when the
        // single line is centred vertically; rightPadding is raised below as the indicator and
        // hint take space.
        leftPadding = imageView == null ? 0 : 10;
        topPadding = oneLine ? 0 : 10;
        rightPadding = 10;

        // add title

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (oneLine) {
            textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        if (imageView != null) {
            textParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        }

        UIUtils.setDIPPadding(textView, leftPadding, topPadding, rightPadding, 0);
        this.addView(textView, textParams);

        // add offline indicator
        if (offlineIndicator != null) {
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            UIUtils.setDIPPadding(offlineIndicator, 10, 8, 10, 8);
            this.addView(offlineIndicator, imageParams);

            // The title was already added with right padding 10. Raising it to 40 and re-padding
            // the title at the end of this block keeps the text clear of the indicator; for
            // example, portrait with icon and indicator gives title padding (10, 10, 40, 0).
            rightPadding = 40;
            // textParams is reused here for the sync text, placing it right-aligned directly under
            // the indicator.
            textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textParams.addRule(RelativeLayout.BELOW, offlineIndicator.getId());
            UIUtils.setDIPPadding(syncTextView, 10, 0, 10, 0);
            syncTextView.setText("Waiting to sync");
            if(showSyncHintText()) {
                syncTextView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE still reserves the hint's space in the layout, unlike GONE.
                syncTextView.setVisibility(View.INVISIBLE);
            }

            this.addView(syncTextView, textParams);

            UIUtils.setDIPPadding(textView, leftPadding, topPadding, rightPadding, 0);
        }

        // add detail text

        if (!oneLine) {
            textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.BELOW, textView.getId());
            // The detail line keeps rightPadding from above (10, or 40 with an indicator) unless
            // the hint is shown, when 100 leaves room for it; for example, portrait with the hint
            // gives (10, 5, 100, 0).
            if(showSyncHintText()) {
                rightPadding = 100;
            }
            if (imageView != null) {
                textParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
            }
            UIUtils.setDIPPadding(detailTextView, leftPadding, 5, rightPadding, 0);
            this.addView(detailTextView, textParams);


            // add progress bar (for offline download)
            if ( offlineProgressBar != null ) {
                // The 147x20dp progress bar is anchored below the title, like the detail text, so
                // both occupy the same slot; showOfflineProgress hides the detail text so the two
                // don't overlap.
                RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(UIUtils.dipToPixel(147), UIUtils.dipToPixel(20));
                progressParams.addRule(RelativeLayout.BELOW, textView.getId());

                if (imageView != null) {
                    progressParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                }

                UIUtils.setDIPPadding(offlineProgressBar, 0, 10, 0, 2);

                this.addView(offlineProgressBar, progressParams);
            }
        }
    }

	public SongSourceItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SongSourceItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Reads the orientation from the current resource configuration on every call and logs it, so
     * the result reflects the configuration at the moment layout runs.
     */
    protected boolean isLandscape() {
        int orientation = this.getResources().getConfiguration().orientation;
        Log.info(TAG, "isLandscape: orientation is " + orientation);
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void hideOfflineProgress() {
        super.hideOfflineProgress();
        detailTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showOfflineProgress() {
        super.showOfflineProgress();
        detailTextView.setVisibility(View.GONE);
    }

    @Override
    protected void setSyncHintText(CharSequence charSequence) {
        // layout sets the default "Waiting to sync" text, so text set here before layout runs is
        // overwritten.
        syncTextView.setText(charSequence);
    }

}
