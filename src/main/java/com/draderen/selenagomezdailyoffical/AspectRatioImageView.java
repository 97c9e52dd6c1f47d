/*
 * Sizes an ImageView to keep its drawable's aspect ratio, optionally limiting the space to a
 * fraction of a chosen ancestor's size. The constructor reads the adjust mask, target ancestor id
 * and both ratios from XML attributes into final fields once, and onMeasure uses them on every
 * measure pass. onMeasure first lowers the available width and height by the ancestor cap, then
 * picks a branch by the adjust flags and hands EXACTLY specs to ImageView's own measuring. It
 * falls back to the incoming specs when a flag or the drawable's size is missing.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Both ratios default to 1.0, and when both stay at 1.0 the ancestor lookup in onMeasure is
     * skipped even if a target id is set.
     */
    private final double heightRatio;
    private final int targetViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The adjust attribute is a bit mask. Bit 1 adjusts the width, bit 2 adjusts the height,
        // and a value of 3 adjusts both.
        this.adjustWidth = (0x1 & attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 1;
        this.adjustHeight = (0x2 & attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 2;
        // View.NO_ID means no target ancestor, and the ancestor cap below is skipped.
        this.targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetAncestor, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available sizes exclude padding and are read from the specs whatever their mode, so they
        // can go negative when the padding is larger than the spec size.
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if ((this.targetViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
        {
            // Walk up the parents to the view whose size caps this one
            ViewParent parent = getParent();
            // The walk ends at the first ancestor with the target id, or when a parent is not a
            // View, which leaves the sizes uncapped.
            while (parent instanceof View)
            {
                View ancestor = (View)parent;
                if (ancestor.getId() == this.targetViewId)
                {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null)
                    {
                        int targetWidth = ancestor.getMeasuredWidth();
                        // A positive layout width, a fixed pixel size, is used over the measured
                        // width; MATCH_PARENT and WRAP_CONTENT are negative and fall back to the
                        // measured size. Example: a fixed width of 400, a width ratio of 0.5 and
                        // 20 of horizontal padding give a maximum width of 180.
                        if (layoutParams.width > 0)
                            targetWidth = layoutParams.width;
                        double maxWidth = targetWidth * this.widthRatio - horizontalPadding;
                        double maxHeight;
                        if (layoutParams.height > 0)
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        else
                            maxHeight = ancestor.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        // The cap can only shrink the space, and a result of zero or less, such as
                        // from an ancestor not yet measured, is ignored.
                        if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
                            availableWidth = maxWidth;
                        if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
                            availableHeight = maxHeight;
                    }
                    // Only the first matching ancestor is used, even when it has no layout params.
                    break;
                }
                parent = ancestor.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if ((this.adjustWidth) && (this.adjustHeight))
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 here, and then the incoming specs
                // are used unchanged.
                if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D))
                {
                    // With both flags set, the drawable is scaled uniformly to fit both sides.
                    // Example: a 100x50 drawable in 300x300 gives min(3, 6) = 3, so the view is
                    // 300x150. Adding 0.5 rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                    // Math.abs above keeps the scale non-negative when the padding made the
                    // available space negative.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + scale * drawableWidth) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(0.5D + scale * drawableHeight) + verticalPadding, View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.adjustWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0D)
                {
                    // The width spec is passed on as given, and the height follows the drawable's
                    // ratio. Example: 200 available width and a 100x50 drawable give 200 * 50 /
                    // 100 + 0.5 = 100.5, cast to 100, plus vertical padding.
                    double height = 0.5D + availableWidth * drawable.getIntrinsicHeight() / drawableWidth;
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)height + verticalPadding, View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.adjustHeight)
            {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0D)
                {
                    // Mirror of the width case: the height spec is kept, and the width becomes
                    // availableHeight times the drawable's width-to-height ratio, rounded and
                    // padded.
                    double width = 0.5D + availableHeight * drawable.getIntrinsicWidth() / drawableHeight;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // With no adjust flag set, the view measures like a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Without a drawable there is no ratio to keep, so the incoming specs are used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
