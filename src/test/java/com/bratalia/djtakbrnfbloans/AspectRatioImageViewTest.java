/*
 * Builds an AspectRatioImageView from an attribute set holding a fit mode and, when a parent id is
 * given, that id with equal width and height ratios. It gives the view a 200x100 drawable and
 * measures it with exact specs for both sides. Each expected size keeps the drawable's 2:1 shape,
 * showing the view replaces the exact size it was given with one of its own.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sizes a 200x100 drawable by its layout attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String fitMode, String parentId, String ratio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFitMode, fitMode);
        if (parentId != null) {
            attrs.addAttribute(R.attr.aspectParentId, parentId)
                    .addAttribute(R.attr.aspectWidthRatio, ratio)
                    .addAttribute(R.attr.aspectHeightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so a measured size unlike the one passed in comes from the view's
     * own sizing, not from the spec.
     */
    private static String measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitModesKeepTheDrawablesShape() {
        // Width mode keeps the 300 width and halves it to 150; height mode keeps the 50 height and
        // doubles it to 100; with both, a 400x400 space is limited by width, giving 400 by 200.
        assertEquals("300x150", measure(view("width", null, null), 300, 1000));
        assertEquals("100x50", measure(view("height", null, null), 1000, 50));
        assertEquals("400x200", measure(view("width|height", null, null), 400, 400));
    }

    @Test
    public void theNamedAncestorCapsTheSpace() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the one named in aspectParentId, and the view's direct parent is another
        // FrameLayout, so the view looks past its parent to this ancestor.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
        parent.addView(view);
        // Half the ancestor's 600x600 leaves 300x300: the drawable scales by 1.5.
        assertEquals("300x150", measure(view, 1000, 1000));
    }
}
