/*
 * An ImageView that resizes itself while being measured so the drawable keeps its intrinsic aspect
 * ratio. The constructor reads the adjust bit set, an optional ancestor id and two ratios from
 * styled attributes. onMeasure may first shrink the available content space to a fraction of that
 * ancestor. It then picks a branch by which adjust bits are set and passes EXACTLY specs to
 * ImageView's own measuring. With no drawable, with a non-positive intrinsic size on the axis it
 * needs, or with neither bit set, it measures with the original specs.
 */
package com.obvavik.shelat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // adjust is a bit set: 0x01 turns on adjustWidth and 0x02 turns on adjustHeight, so a
        // value of 3 sets both.
        adjustWidth = (array.getInt( R.styleable.AspectRatioImageView_adjust, 0 ) & 0x01) == 0x01;
        adjustHeight = (array.getInt( R.styleable.AspectRatioImageView_adjust, 0 ) & 0x02) == 0x02;
        // -1 means no ancestor was given, and onMeasure then skips the ancestor cap.
        relativeToId = array.getResourceId( R.styleable.AspectRatioImageView_relativeTo, -1 );
        // Both ratios default to 1, and when both are 1 the ancestor cap is skipped even if
        // relativeTo is set.
        widthRatio = array.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1 );
        heightRatio = array.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1 );

        array.recycle();
    }

    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToId;

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // This is the content size: spec size minus padding, whatever the spec mode. It goes
        // negative when the padding is larger than the spec size.
        double availableWidth = MeasureSpec.getSize( widthMeasureSpec ) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize( heightMeasureSpec ) - verticalPadding;

        // Limit the available size to a fraction of the ancestor with the given id
        if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Walks up from the direct parent. The walk ends at the first parent that is not a
            // View, so an id that matches no ancestor leaves the available sizes unchanged.
            View view = getParent() instanceof View ? (View) getParent() : null;
            while (view != null) {
                if (view.getId() == relativeToId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed positive layout width is used if there is one; otherwise the
                        // ancestor's last measured width is used. For example, an ancestor 1000 px
                        // wide with widthRatio 0.5 and 20 px of horizontal padding gives maxWidth
                        // 480.
                        double ancestorWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        double maxWidth = ancestorWidth * widthRatio - horizontalPadding;
                        double ancestorHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        double maxHeight = ancestorHeight * heightRatio - verticalPadding;
                        // The cap only ever lowers the available size, and only when it is
                        // positive.
                        if (maxWidth > 0 && availableWidth > maxWidth)
                            availableWidth = maxWidth;
                        if (maxHeight > 0 && availableHeight > maxHeight)
                            availableHeight = maxHeight;
                    }
                    // Stops at the nearest ancestor with a matching id, even if that ancestor has
                    // no layout params.
                    break;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null)
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        else if (adjustWidth && adjustHeight) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0)
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            else {
                // Takes the smaller scale so the drawable fits on both axes. For example, 400x300
                // available and a 200x100 drawable give scales 2 and 3; 2 wins, so the content is
                // 400x200, before padding is added back.
                double ratio = Math.min( Math.abs( availableWidth / drawableWidth ), Math.abs( availableHeight / drawableHeight ) );
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                int width = (int) ((drawableWidth * ratio) + horizontalPadding + 0.5);
                int height = (int) ((drawableHeight * ratio) + verticalPadding + 0.5);
                super.onMeasure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
            }
        }
        else if (adjustWidth) {
            double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth <= 0)
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            else {
                // Only bit 0x01: the width spec is kept and the height follows from the available
                // width. For example, 300 px available and a 600x400 drawable give a height of
                // 200, plus vertical padding.
                int height = (int) ((availableWidth * drawable.getIntrinsicHeight()) / drawableWidth + 0.5);
                super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( height + verticalPadding, MeasureSpec.EXACTLY ) );
            }
        }
        else if (adjustHeight) {
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0)
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            else {
                // Only bit 0x02: the height spec is kept and the width follows from the available
                // height, with horizontal padding added.
                int width = (int) ((availableHeight * drawable.getIntrinsicWidth()) / drawableHeight + 0.5);
                super.onMeasure( MeasureSpec.makeMeasureSpec( width + horizontalPadding, MeasureSpec.EXACTLY ), heightMeasureSpec );
            }
        }
        else
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
}
