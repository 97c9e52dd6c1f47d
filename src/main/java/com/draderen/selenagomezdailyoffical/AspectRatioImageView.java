package com.draderen.selenagomezdailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes one or both dimensions from the drawable's intrinsic aspect ratio. The
 * available size can first be capped by a chosen ancestor's size scaled by the width and height
 * ratios.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int targetViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet paramAttributeSet)
    {
        this(context, paramAttributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet paramAttributeSet, int paramInt)
    {
        super(context, paramAttributeSet, paramInt);
        TypedArray localTypedArray = context.obtainStyledAttributes(paramAttributeSet, ResourceIds.ViewStyleables.AspectRatioImageView, paramInt, 0);
        // Attribute 0 is a bit mask. Bit 1 adjusts the width, bit 2 adjusts the height, and a
        // value of 3 adjusts both.
        this.adjustWidth = (0x1 & localTypedArray.getInt(0, 0)) == 1;
        this.adjustHeight = (0x2 & localTypedArray.getInt(0, 0)) == 2;
        // A value of -1 means no target ancestor, and the ancestor cap below is skipped.
        this.targetViewId = localTypedArray.getResourceId(2, -1);
        this.widthRatio = localTypedArray.getFloat(3, 1.0F);
        this.heightRatio = localTypedArray.getFloat(1, 1.0F);
        localTypedArray.recycle();
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2)
    {
        View.MeasureSpec.getMode(paramInt1);
        View.MeasureSpec.getMode(paramInt2);
        View.MeasureSpec.getSize(paramInt1);
        View.MeasureSpec.getSize(paramInt2);
        int i = getPaddingLeft() + getPaddingRight();
        int j = getPaddingTop() + getPaddingBottom();
        double d7 = View.MeasureSpec.getSize(paramInt1) - i;
        double d2 = View.MeasureSpec.getSize(paramInt2) - j;
        // When both ratios are exactly 1.0, the cap is skipped even if a target is set.
        if ((this.targetViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
        {
            // Walk up the parents to the view whose size caps this one
            ViewParent localViewParent = getParent();
            while (localViewParent instanceof View)
            {
                View localView = (View)localViewParent;
                if (localView.getId() == this.targetViewId)
                {
                    ViewGroup.LayoutParams localLayoutParams = localView.getLayoutParams();
                    if (localLayoutParams != null)
                    {
                        int k = localView.getMeasuredWidth();
                        // A fixed layout width or height wins over the measured one. match_parent
                        // and wrap_content are negative, so they fall back to the measured size.
                        if (localLayoutParams.width > 0)
                            k = localLayoutParams.width;
                        double d5 = k * this.widthRatio - i;
                        double d6;
                        if (localLayoutParams.height > 0)
                            d6 = localLayoutParams.height * this.heightRatio - j;
                        else
                            d6 = localView.getMeasuredHeight() * this.heightRatio - j;
                        // A cap only shrinks the available size and never grows it. A non-positive
                        // cap is ignored. Example: target width 400, widthRatio 0.5 and padding 20
                        // give a cap of 180.
                        if ((d5 > 0.0D) && (d7 > d5))
                            d7 = d5;
                        if ((d6 > 0.0D) && (d2 > d6))
                            d2 = d6;
                    }
                    // The walk stops at the first ancestor with the id, even if that ancestor has
                    // no layout params.
                    break;
                }
                localViewParent = localView.getParent();
            }
        }
        Drawable localDrawable = getDrawable();
        if (localDrawable != null)
        {
            if ((this.adjustWidth) && (this.adjustHeight))
            {
                double d3 = localDrawable.getIntrinsicWidth();
                double d4 = localDrawable.getIntrinsicHeight();
                if ((d3 > 0.0D) && (d4 > 0.0D))
                {
                    // With both flags set, the drawable is scaled uniformly to fit both sides.
                    // Example: a 100x50 drawable in 300x300 gives min(3, 6) = 3, so the view is
                    // 300x150. 1073741824 is MeasureSpec.EXACTLY, and adding 0.5 rounds to the
                    // nearest pixel.
                    double d9 = Math.min(Math.abs(d7 / d3), Math.abs(d2 / d4));
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + d9 * d3) + i, 1073741824), View.MeasureSpec.makeMeasureSpec((int)(0.5D + d9 * d4) + j, 1073741824));
                    return;
                }
                // A zero or unknown (-1) intrinsic size falls back to default measuring.
                super.onMeasure(paramInt1, paramInt2);
                return;
            }
            if (this.adjustWidth)
            {
                double d1 = localDrawable.getIntrinsicWidth();
                if (d1 > 0.0D)
                {
                    // Keeps the given width spec and derives the height. Example: width 200 with a
                    // 100x50 drawable gives 100 plus vertical padding.
                    double d8 = 0.5D + d7 * localDrawable.getIntrinsicHeight() / d1;
                    super.onMeasure(paramInt1, View.MeasureSpec.makeMeasureSpec((int)d8 + j, 1073741824));
                    return;
                }
                super.onMeasure(paramInt1, paramInt2);
                return;
            }
            if (this.adjustHeight)
            {
                double d3 = localDrawable.getIntrinsicHeight();
                if (d3 > 0.0D)
                {
                    // Keeps the given height spec and derives the width from the drawable's ratio.
                    double d4 = 0.5D + d2 * localDrawable.getIntrinsicWidth() / d3;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)d4 + i, 1073741824), paramInt2);
                    return;
                }
                super.onMeasure(paramInt1, paramInt2);
                return;
            }
            super.onMeasure(paramInt1, paramInt2);
            return;
        }
        super.onMeasure(paramInt1, paramInt2);
    }
}
