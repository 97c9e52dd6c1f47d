/*
 * Checks that AspectRatioImageView measures itself from its drawable's width-to-height ratio,
 * under each adjust mode and under a cap taken from a named ancestor. view builds the widget from
 * raw attribute pairs, with an optional 100x50 drawable. size measures it under the given specs
 * and returns the result as widthxheight, and atMost and exactly build those specs.
 */
package com.draderen.selenagomezdailyoffical;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view for a 100x50 drawable (or none) with the given attributes. */
    private AspectRatioImageView view(boolean drawable, String... attrs) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // attrs alternates an id written as text with its value, so an array of odd length fails
        // on the last pair.
        for (int i = 0; i < attrs.length; i += 2)
            builder.addAttribute(Integer.parseInt(attrs[i]), attrs[i + 1]);
        AttributeSet set = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        if (drawable) {
            ShapeDrawable shape = new ShapeDrawable();
            shape.setIntrinsicWidth(100);
            shape.setIntrinsicHeight(50);
            view.setImageDrawable(shape);
        }
        return view;
    }

    private static String size(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * Attribute ids become strings so that they can sit in the same varargs array as their values.
     */
    private static String attr(int id) {
        return String.valueOf(id);
    }

    @Test
    public void sizesFromTheDrawableRatio() {
        // With both sides free within 300x300, the 2:1 drawable fills the width and takes half of
        // it, 150, as height.
        assertEquals("300x150", size(view(true, attr(R.attr.adjust), "both"), atMost(300), atMost(300)));
        // Width is fixed at 200, so the height follows as 200 / 2 = 100.
        assertEquals("200x100", size(view(true, attr(R.attr.adjust), "width"), exactly(200), atMost(500)));
        // Height is fixed at 100, so the width follows as 100 * 2 = 200.
        assertEquals("200x100", size(view(true, attr(R.attr.adjust), "height"), atMost(500), exactly(100)));
        // Without a drawable there is no ratio, and the view measures to nothing.
        assertEquals("0x0", size(view(false, attr(R.attr.adjust), "both"), atMost(300), atMost(300)));
    }

    @Test
    public void targetAncestorCapsTheAvailableSize() {
        AspectRatioImageView view = view(true, attr(R.attr.adjust), "both", attr(R.attr.widthRatio), "0.5",
                attr(R.attr.targetAncestor), "@android:id/content");
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(android.R.id.content);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        target.addView(inner);
        inner.addView(view);
        // 400 * 0.5 caps the width at 200, so the 100x50 drawable fits 200x100.
        assertEquals("200x100", size(view, atMost(300), atMost(300)));
    }
}
