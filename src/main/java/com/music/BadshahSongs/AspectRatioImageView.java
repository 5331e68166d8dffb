/*
 * Resizes an ImageView during measuring so that it keeps its drawable's aspect ratio. The
 * constructor reads the styled attributes once into final fields. onMeasure takes the content size
 * left in the parent's measure specs after padding, and can shrink that size to a fraction of a
 * chosen ancestor's size. The scale-by flags then decide which dimensions it fixes with EXACTLY
 * specs before it hands off to ImageView.onMeasure.
 */
package com.music.BadshahSongs;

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
	private final int layoutRefId; 	// id of a containing layout used as a reference when calculating widthRatio and heightRatio 
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// scale-by flags: 1 = width, 2 = height
		final int scaleByAttribute = a.getInt(R.styleable.AspectRatioImageView_scaleBy, 0);
		// A scaleBy value of 3 sets both flags. The default 0 sets neither, so onMeasure falls
		// through to plain ImageView measuring.
		scaleByWidth = (scaleByAttribute & 1) == 1;
		scaleByHeight = (scaleByAttribute & 2) == 2;
		// Without a reference layout, onMeasure skips the ancestor search.
		layoutRefId = a.getResourceId(R.styleable.AspectRatioImageView_layoutRefId, View.NO_ID);
		// With both ratios at their default of 1.0, onMeasure applies no cap, even when a
		// reference id is given.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycling has to come after every read, because the TypedArray can't be used once it is
		// released.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For simple implementation, we calculate the best fit, but keep the original Drawable's aspect ratio.

		// grab the padding
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int extraWidth = paddingLeft + paddingRight;
		int extraHeight = paddingTop + paddingBottom;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widestAllowed = MeasureSpec.getSize(widthMeasureSpec);
		int highestAllowed = MeasureSpec.getSize(heightMeasureSpec);
		// These are content sizes, padding excluded; the padding is added back when the exact
		// specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

		// The cap applies only when a reference id is set and at least one ratio differs from 1.
		if (layoutRefId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// find the reference layout

			ViewParent vp = getParent();

			// Walks up the ancestor views. If none has the id, the walk stops at the window root,
			// which is not a View, and no cap is applied.
			while(vp instanceof View && ((View) vp).getId() != layoutRefId) {
				vp = vp.getParent();
			}

			View ref = vp instanceof View ? (View) vp : null;
			if (ref != null) {
				int measuredWidth = ref.getMeasuredWidth();
				int measuredHeight = ref.getMeasuredHeight();
				ViewGroup.LayoutParams refLayoutParams = ref.getLayoutParams();
								
				if (refLayoutParams != null) {
					double latestWidth, latestHeight;
					
					// MATCH_PARENT and WRAP_CONTENT are negative constants, so only a fixed pixel
					// size in the layout params replaces the measured width.
					if (refLayoutParams.width > 0) {
						measuredWidth = refLayoutParams.width;
					} 
					// Example: reference width 1000, widthRatio 0.5 and 20 px of horizontal
					// padding give latestWidth 480.
					latestWidth   = measuredWidth * widthRatio - extraWidth;
					
					if (refLayoutParams.height > 0) {
						measuredHeight = refLayoutParams.height;
					}
					latestHeight  = measuredHeight * heightRatio - extraHeight;
					
					// The cap can only shrink the available size. A non-positive result, such as
					// from an unmeasured reference of size 0, leaves the size unchanged.
					if (latestWidth > 0 && width > latestWidth) {
						width = latestWidth;
					}
					if (latestHeight > 0 && height > latestHeight) {
						height = latestHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (scaleByWidth && scaleByHeight) {
				double intrinsicWidth  = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, and the ratio math needs positive
				// sizes, so measuring falls back to ImageView.
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double ratioWidth  = Math.abs(width  / intrinsicWidth);
					double ratioHeight = Math.abs(height / intrinsicHeight);
					// Taking the smaller ratio fits the drawable inside the box. Example: 400x300
					// available and a 200x100 drawable give ratios 2 and 3, so the content becomes
					// 400x200.
					double ratio       = Math.min(ratioWidth, ratioHeight);
		
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back so the spec covers the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth  * ratio) + 0.5) + extraWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * ratio) + 0.5) + extraHeight, MeasureSpec.EXACTLY));
				}
			} else if (scaleByWidth) {
				double intrinsicWidth  = d.getIntrinsicWidth();
				if (intrinsicWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double intrinsicHeight = d.getIntrinsicHeight();
					
					double scaledWidth = width;
					// Width stays as the parent's spec allows, and height follows the drawable's
					// proportions. Example: width 300 and a 600x400 drawable give height 200 plus
					// the vertical padding.
					double scaledHeight = (scaledWidth * intrinsicHeight) / intrinsicWidth;
					int heightSize = (int) (scaledHeight + 0.5) + extraHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}

			} else if (scaleByHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double intrinsicWidth = d.getIntrinsicWidth();
					
					double scaledHeight = height;
					// This mirrors the width case: height stays as given and width is derived.
					// Example: height 200 and a 600x400 drawable give width 300 plus the
					// horizontal padding.
					double scaledWidth = (scaledHeight * intrinsicWidth) / intrinsicHeight;
					int widthSize = (int) (scaledWidth + 0.5) + extraWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
