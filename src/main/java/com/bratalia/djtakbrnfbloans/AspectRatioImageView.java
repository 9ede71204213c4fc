/*
 * ImageView that sizes itself to its drawable's aspect ratio, optionally bounded by a fraction of
 * a chosen ancestor's size. The constructor reads the fit mode, ancestor id and ratios from XML
 * attributes once. onMeasure first narrows the available content box using that ancestor, then
 * picks a scaling branch from the fit flags and passes exact measure specs to ImageView.onMeasure.
 */
package com.bratalia.djtakbrnfbloans;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final double widthRatio;
	private final double heightRatio;
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);
		// aspectFitMode is a bit mask: 1 sets fitWidth, 2 sets fitHeight, 3 sets both, and the
		// default 0 sets neither.
		fitWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectFitMode, 0) & 1) == 1;
		fitHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectFitMode, 0) & 2) == 2;
		parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		// Both ratios default to 1.0, and when both stay 1.0 onMeasure ignores the ancestor even
		// if parentId is set.
		widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Only the spec size is used here, not its mode.
		double wantedWidth = widthSize - hPadding;
		double wantedHeight = heightSize - vPadding;

		// determine amount of space available
		if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			ViewParent ancestor = getParent();
			// Stops at the ancestor whose id matches, or when a parent is not a View, in which
			// case the available size is left unchanged.
			while (ancestor instanceof View) {
				if (((View)ancestor).getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = ((View)ancestor).getLayoutParams();
					if (layoutParams != null) {
						// A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's last measured size.
						double w = layoutParams.width > 0 ? layoutParams.width : ((View)ancestor).getMeasuredWidth();
						double h = layoutParams.height > 0 ? layoutParams.height : ((View)ancestor).getMeasuredHeight();
						double newWidth = w * widthRatio - hPadding;
						// The ancestor can only shrink the space: 1000 px wide, widthRatio 0.5 and
						// 20 px padding give 480, which replaces a wanted width of 700 but not one
						// of 400.
						if (newWidth > 0.0d && newWidth < wantedWidth) {
							wantedWidth = newWidth;
						}
						double newHeight = h * heightRatio - vPadding;
						if (newHeight > 0.0d && newHeight < wantedHeight) {
							wantedHeight = newHeight;
						}
					}
					break;
				}
				else {
					ancestor = ((View)ancestor).getParent();
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (fitWidth && fitHeight) {
			// Resize image to fill available space
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1 and fall back to normal ImageView
			// measuring.
			if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
				// The smaller factor keeps the image inside both bounds: a 200x100 drawable in a
				// 300x300 box gives min(1.5, 3) = 1.5, so 300x150.
				double scale = Math.min(Math.abs(wantedWidth / intrinsicWidth), Math.abs(wantedHeight / intrinsicHeight));
				// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
				// back because measure specs include it.
				width = (int)(intrinsicWidth * scale + 0.5);
				height = (int)(intrinsicHeight * scale + 0.5);
				super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (fitWidth) {
			// Fill width and then adjust height to keep the aspect ratio
			double intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth > 0.0d) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Height follows the available width, for example 400 * 100 / 200 = 200 for a
				// 200x100 drawable, while the incoming width spec passes through unchanged.
				height = (int)(wantedWidth * intrinsicHeight / intrinsicWidth + 0.5);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (fitHeight) {
			// Fill height and then adjust width to keep the aspect ratio
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight > 0.0d) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				width = (int)(wantedHeight * intrinsicWidth / intrinsicHeight + 0.5);
				super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
