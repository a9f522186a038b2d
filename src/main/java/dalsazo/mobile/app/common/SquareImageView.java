/*
 * ImageView that forces its measured height to equal its measured width, so it is always square.
 */
package dalsazo.mobile.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure runs first so the width from the spec is known; a 300px width gives
        // 300x300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
