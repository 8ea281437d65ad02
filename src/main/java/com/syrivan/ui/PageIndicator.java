package com.syrivan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import ru.evsaria.syrivan.R;

/**
 * A row of dots, one for each page of a pager, with the current page's dot in the accent colour.
 */
public class PageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float step;
    private final int currentColor;
    private final int otherColor;
    private SmallGallery pager;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        // Distance between the centres of neighbouring dots.
        step = 12 * density;
        currentColor = ContextCompat.getColor(context, R.color.accent);
        otherColor = ContextCompat.getColor(context, R.color.grey_text_color);
    }

    public void setPager(SmallGallery pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    /**
     * Re-reads the page count; the indicator is hidden while the pager has no pages.
     */
    public void update() {
        setVisibility(getCount() == 0 ? GONE : VISIBLE);
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getCount() * step) + getPaddingLeft() + getPaddingRight();
        int height = (int) step + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        int current = pager == null ? 0 : pager.getCurrentItem();
        // The row is centred in the view.
        float x = (getWidth() - count * step) / 2 + step / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? currentColor : otherColor);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
