/*
 * Text view that is measured, laid out and drawn turned a quarter turn, so it reads from bottom to
 * top.
 */
package com.bosch.ebike.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class VerticalTextView extends AppCompatTextView {
    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the width and height specs swapped, then swaps the result: text 200 wide
        // and 40 tall yields a view 40 wide and 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, (b - t) + l, (r - l) + t);
    }

    @Override
    public void draw(Canvas c) {
        c.translate(0, getWidth());
        c.rotate(-90);
        c.clipRect(0, 0, getWidth(), getHeight());
        super.draw(c);
    }
}
