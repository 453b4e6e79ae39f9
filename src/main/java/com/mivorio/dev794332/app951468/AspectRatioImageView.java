/*
 * Sizes an ImageView so its drawable keeps its own shape: one side comes from the space offered,
 * and the other side follows the drawable's intrinsic width-to-height proportion. The constructor
 * reads the mode flags, an optional ancestor id and two ratios from XML once, and onMeasure uses
 * them on every pass. onMeasure takes the content space left after padding and may shrink it to a
 * fraction of a named ancestor's size. It then hands EXACTLY specs to ImageView's own measuring.
 * With no drawable, no mode chosen or unusable intrinsic sizes, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set by bit 1 of aspectMode, while bit 2 sets widthFromHeight; with both set, the drawable is
     * fitted inside both limits at once.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentViewId;
    /**
     * Fractions of the named ancestor's width and height that cap the content area. Both default
     * to 1, and when both are 1 the ancestor search is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode holds flags: 1 = height from width, 2 = width from height
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no ancestor is named and the ancestor cap is skipped.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int sizeVertical = getPaddingTop() + getPaddingBottom();
        int sizeHorizontal = getPaddingLeft() + getPaddingRight();

        // Content space after padding: a spec of 400 with 10 px padding on the left and right
        // gives 380. The aspect math below scales into these limits.
        double topLimitH = MeasureSpec.getSize(widthMeasureSpec) - sizeHorizontal;
        double topLimitV = MeasureSpec.getSize(heightMeasureSpec) - sizeVertical;

        if ((NO_ID != parentViewId) && ((1. != widthRatio) || (1. != heightRatio))) {
            // Stops at the nearest ancestor with that id, or at the root, whose parent is no View.
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                View ancestor = (View) parent;
                if (ancestor.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (null != lp) {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which is 0 before it has been measured. Example: width 1000,
                        // ratio 0.5 and padding 20 give a cap of 480.
                        double width = (lp.width > 0)
                                ? ((double) lp.width) * widthRatio - sizeHorizontal
                                : ((double) ancestor.getMeasuredWidth()) * widthRatio - sizeHorizontal;
                        double height = (lp.height > 0)
                                ? ((double) lp.height) * heightRatio - sizeVertical
                                : ((double) ancestor.getMeasuredHeight()) * heightRatio - sizeVertical;
                        // Non-positive results are ignored, so an unmeasured ancestor, or padding
                        // larger than its share, never forces a zero limit; otherwise the smaller
                        // limit wins.
                        if (width > 0) {
                            topLimitH = (topLimitH > width) ? width : topLimitH;
                        }
                        if (height > 0) {
                            topLimitV = (topLimitV > height) ? height : topLimitV;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (null != d) {
            if (heightFromWidth && widthFromHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if ((0 < intrinsicWidth) && (0 < intrinsicHeight)) {
                    // One scale that fits both limits. With limits of 380x280 and a 200x100
                    // drawable, scale is min(1.9, 2.8) = 1.9, giving 400x210 once 20 px of padding
                    // is added back on each axis.
                    double scale = Math.min(Math.abs(topLimitH / intrinsicWidth), Math.abs(topLimitV / intrinsicHeight));
                    int width = (int) (intrinsicWidth * scale + 0.5) + sizeHorizontal;
                    int height = (int) (intrinsicHeight * scale + 0.5) + sizeVertical;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (0 < intrinsicWidth) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    // Adding 0.5 before the int cast rounds to the nearest pixel: a limit of 380
                    // and a 200x100 drawable give 190, plus vertical padding. The width spec goes
                    // on unchanged, so a capped topLimitH changes only this height.
                    int height = (int) (topLimitH * intrinsicHeight / intrinsicWidth + 0.5) + sizeVertical;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (0 < intrinsicHeight) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the height-from-width case: a height limit of 280 and a 200x100
                    // drawable give 560 plus horizontal padding, while the height spec stays as
                    // given.
                    int width = (int) (topLimitV * intrinsicWidth / intrinsicHeight + 0.5) + sizeHorizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
