/*
 * Shows album art in a square ImageSwitcher with a tiled shadow strip along one edge, sized so the
 * container keeps a minimum amount of room beside the art. The constructor reads
 * android:orientation once to choose a horizontal or vertical arrangement, and that flag decides
 * which shadow image is used and how measuring and layout work. onMeasure reserves the extra room
 * and measures the art as a square. onLayout then places the shadow strip at the right or top edge
 * and centres the square art along the other axis. The setImage methods swap the art with or
 * without a crossfade.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.cyvonix.android.ui.R;
import com.cyvonix.android.utils.UIUtils;

public class AlbumArtContainer extends ViewGroup {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private ImageSwitcher image;
	private View shadowView;
	private int shadowHeight;
	private int shadowWidth;
	private boolean horizontal;
	/**
	 * Minimum room in dip, converted by UIUtils.dipToPixel: kept below the art in vertical mode
	 * (as height) or beside it in horizontal mode (as width).
	 */
	private static int MIN_EXTRA_HEIGHT = 135;
	private static int MIN_EXTRA_WIDTH = 220;

	public AlbumArtContainer(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only the value "0" selects the horizontal arrangement; a missing attribute or any other
		// value leaves it vertical.
		String val = getAttribute(attrs, "android:orientation");
		if (val != null && val.equals("0")) {
			horizontal = true;
		}

		image = new ImageSwitcher(context);
		// Each view the factory makes fills the switcher and centre-crops, so art of any aspect
		// ratio covers the square.
		image.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView i = new ImageView(context);
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
				i.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				return i;
			}
		});
		this.addView(image, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The placeholder is the switcher's background, so it shows behind whatever image is
		// switched in, and alone before any image arrives.
		Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.bkg_album_placeholder);
		BitmapDrawable drawable = new BitmapDrawable(tmp);
		image.setBackgroundDrawable(drawable);

		BitmapDrawable shadowDrawable;
		// The right-edge shadow repeats vertically to span the full height; the top shadow repeats
		// horizontally to span the full width.
		if (horizontal) {
			shadowDrawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.player_art_rightshadow));
			shadowDrawable.setTileModeY(Shader.TileMode.REPEAT);
		} else {
			shadowDrawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.player_art_topshadow));
			shadowDrawable.setTileModeX(Shader.TileMode.REPEAT);
		}
		shadowView = new View(context);
		shadowView.setBackgroundDrawable(shadowDrawable);

		// These intrinsic sizes set the strip's thickness in onLayout: the width for the
		// right-edge strip, the height for the top strip.
		this.shadowHeight = shadowDrawable.getIntrinsicHeight();
		this.shadowWidth = shadowDrawable.getIntrinsicWidth();

		// Added after the switcher, so the shadow is drawn over the art.
		if (horizontal) {
			this.addView(shadowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		} else {
			this.addView(shadowView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Tries an exact match on the raw name first, e.g. "android:orientation", then looks up the
	 * part after the colon in the Android namespace; returns null when neither finds it.
	 */
	protected String getAttribute(AttributeSet attrs, String name) {
		for (int i = 0; i < attrs.getAttributeCount(); ++i) {
			if (attrs.getAttributeName(i).equals(name))
				return attrs.getAttributeValue(i);
		}

		int index = name.indexOf(":");
		if (index != -1) {
			return attrs.getAttributeValue(ANDROID_NS, name.substring(index + 1));
		}

		return null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (horizontal) {
			this.shadowView.layout(this.getWidth() - this.shadowWidth, 0, this.getWidth(), this.getHeight());
		} else {
			this.shadowView.layout(0, 0, this.getWidth(), this.shadowHeight);
		}

		// The art is a square whose side is the height in vertical mode and the width in
		// horizontal mode, centred on the other axis; e.g. vertical with width 320 and height 265
		// gives offset 27 and art spanning x 27 to 292.
		int width = this.getWidth();
		int height = this.getHeight();
		if (width != height) {
			if (horizontal) {
				int offset = (height - width) / 2;
				this.image.layout(0, offset, width, offset + width);
			} else {
				int offset = (width - height) / 2;
				this.image.layout(offset, 0, offset + height, height);
			}
		} else {
			this.image.layout(0, 0, this.getWidth(), this.getHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (horizontal) {
			measureHorizontal(widthMeasureSpec, heightMeasureSpec);
		} else {
			measureVertical(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int minPadding = UIUtils.dipToPixel(MIN_EXTRA_HEIGHT);

		int realMeasureHeight;

		// When the offered height is less than the width plus the padding, the padding comes off
		// the height; e.g. with padding 135 px, width 320 and height 400, 80 < 135, so the height
		// becomes 265 and the art is measured 265 on both axes. Otherwise the width spec is reused
		// and the container becomes 320 square.
		if (sizeHeight - sizeWidth < minPadding) {
			// keep some extra padding on the bottom...
			sizeHeight -= minPadding;
			realMeasureHeight = MeasureSpec.makeMeasureSpec(sizeHeight, modeHeight);
		} else {
			realMeasureHeight = widthMeasureSpec;
			sizeHeight = sizeWidth;
		}

		shadowView.measure(widthMeasureSpec, realMeasureHeight);
		image.measure(realMeasureHeight, realMeasureHeight);

		setMeasuredDimension(sizeWidth, sizeHeight);
	}

	protected void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

		int minPadding = UIUtils.dipToPixel(MIN_EXTRA_WIDTH);

		int realMeasureWidth;

		// Mirror of the vertical case: the width shrinks by the padding when it is less than the
		// height plus the padding; otherwise the height spec is reused and the container becomes
		// as wide as it is tall.
		if (sizeWidth - sizeHeight < minPadding) {
			// keep some extra padding on the sides...
			sizeWidth -= minPadding;
			realMeasureWidth = MeasureSpec.makeMeasureSpec(sizeWidth, modeWidth);
		} else {
			realMeasureWidth = heightMeasureSpec;
			sizeWidth = sizeHeight;
		}

		shadowView.measure(realMeasureWidth, heightMeasureSpec);
		image.measure(realMeasureWidth, realMeasureWidth);

		setMeasuredDimension(sizeWidth, sizeHeight);
	}

	/**
	 * The fade animations are reloaded on each call, so the next switch crossfades even after
	 * setImageDrawableNoAnimate cleared them.
	 */
	public void setImageResource(int resource) {
		image.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		image.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
		image.setImageResource(resource);
	}

	public void setImageDrawable(Drawable d) {
		image.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		image.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
		image.setImageDrawable(d);
	}

	public void setImageDrawableNoAnimate(Drawable d) {
		// With both animations cleared the switch is immediate; they stay cleared until
		// setImageResource or setImageDrawable sets them again.
		image.setInAnimation(null);
		image.setOutAnimation(null);
		image.setImageDrawable(d);
	}
}
