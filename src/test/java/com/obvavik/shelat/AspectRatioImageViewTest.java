package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Measures R.layout.aspect_ratio_example, its views holding a 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private View layout;

    @Before
    public void inflate() {
        this.layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.aspect_ratio_example, null);
    }

    /* Measures the whole example at 480x2000, its views holding a 200x100 drawable or none */
    private void measure(boolean withDrawables) {
        for (int id : new int[] {R.id.aspect_limited, R.id.aspect_both, R.id.aspect_width, R.id.aspect_height}) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(200);
            drawable.setIntrinsicHeight(100);
            ((AspectRatioImageView) this.layout.findViewById(id)).setImageDrawable(withDrawables ? drawable : null);
        }
        this.layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
    }

    private void assertSize(int width, int height, int id) {
        View view = this.layout.findViewById(id);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void adjustsTheFlaggedSidesToTheDrawable() {
        // both: fits inside 480x150; width: keeps 480 and derives the height; height: keeps 100, the reverse
        measure(true);
        assertSize(300, 150, R.id.aspect_both);
        assertSize(480, 240, R.id.aspect_width);
        assertSize(200, 100, R.id.aspect_height);
        // limited: half of the 400 px frame less 20 px padding leaves 180 px for the drawable: 180x90 plus padding
        assertSize(200, 110, R.id.aspect_limited);
    }

    @Test
    public void anAncestorIdNotAboveTheViewLeavesTheSpaceAsGiven() {
        // Moved out of its frame into a window: the walk up from it reaches the window's root
        View limited = this.layout.findViewById(R.id.aspect_limited);
        ((ViewGroup) limited.getParent()).removeView(limited);
        ((ViewGroup) this.layout).addView(limited);
        Robolectric.setupActivity(Activity.class).setContentView(this.layout);
        measure(true);
        assertSize(480, 250, R.id.aspect_limited);
    }

    @Test
    public void withoutDrawableMeasuresAsAnImageView() {
        measure(false);
        assertSize(20, 20, R.id.aspect_limited);
    }
}
