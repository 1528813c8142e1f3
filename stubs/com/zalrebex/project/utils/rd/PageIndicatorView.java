// Stand-in for the page-indicator library's view (the library isn't served here): a row of dots,
// the selected one in its own colour, following a ViewPager.
package com.zalrebex.project.utils.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.core.ExtensionsKt;
import com.zalrebex.project.utils.rd.animation.type.AnimationType;

/**
 * Draws a row of dots, the selected one drawn over them and moved by a ViewPager's scroll
 * callbacks; unlike the library's view, setViewPager here only takes the current page and never
 * reads the count from the pager's adapter, so setCount must be called.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius = ExtensionsKt.getDp(6);
    private int padding = ExtensionsKt.getDp(8);
    private int selectedColor = 0xFF3F51B5;
    private int unselectedColor = 0xFFBDBDBD;
    private AnimationType animationType = AnimationType.NONE;
    private boolean interactiveAnimation;
    private int count;
    private int selection;
    private float selectionOffset;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int position) {
        selection = Math.max(0, Math.min(position, count - 1));
        selectionOffset = 0f;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(this);
        setSelection(pager.getCurrentItem());
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    /**
     * Ignored in this stub; in the library, true makes the count follow changes to the pager's
     * adapter.
     */
    public void setDynamicCount(boolean dynamicCount) {
    }

    public void setInteractiveAnimation(boolean interactive) {
        interactiveAnimation = interactive;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    /** Space between two dots, in dp. */
    public void setPadding(int dp) {
        padding = ExtensionsKt.getDp(dp);
        requestLayout();
    }

    public void setRadius(int dp) {
        radius = ExtensionsKt.getDp(dp);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = count * radius * 2 + Math.max(count - 1, 0) * padding;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(radius * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int step = radius * 2 + padding;
        float y = getHeight() / 2f;
        paint.setColor(unselectedColor);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(radius + i * step, y, radius, paint);
        }
        if (count > 0) {
            float slide = animationType == AnimationType.SLIDE && interactiveAnimation ? selectionOffset : 0f;
            paint.setColor(selectedColor);
            canvas.drawCircle(radius + (selection + slide) * step, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        selection = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (!interactiveAnimation || animationType == AnimationType.NONE) {
            setSelection(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
