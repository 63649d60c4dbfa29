package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Measures the views of R.layout.aspect_ratio_example holding a 200x100 drawable, given 300x300.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private View layout;

    @Before
    public void inflate() {
        this.layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.aspect_ratio_example, null);
    }

    private AspectRatioImageView measure(int id, boolean withDrawable, int mode) {
        AspectRatioImageView view = (AspectRatioImageView) this.layout.findViewById(id);
        if (withDrawable) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(200);
            drawable.setIntrinsicHeight(100);
            view.setImageDrawable(drawable);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, mode), MeasureSpec.makeMeasureSpec(300, mode));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void adjustsTheFlaggedSidesToTheDrawable() {
        // both: fits inside 300x300; width: keeps 300 and derives the height; height: the reverse
        assertSize(300, 150, measure(R.id.aspect_both, true, MeasureSpec.EXACTLY));
        assertSize(300, 150, measure(R.id.aspect_width, true, MeasureSpec.EXACTLY));
        assertSize(600, 300, measure(R.id.aspect_height, true, MeasureSpec.EXACTLY));
    }

    @Test
    public void ancestorLimitsTheAvailableSize() {
        // half of the 400 px frame less 20 px padding leaves 180 px for the drawable: 180x90 plus padding
        assertSize(200, 110, measure(R.id.aspect_limited, true, MeasureSpec.EXACTLY));
    }

    @Test
    public void withoutDrawableMeasuresAsAnImageView() {
        assertSize(0, 0, measure(R.id.aspect_both, false, MeasureSpec.AT_MOST));
    }
}
