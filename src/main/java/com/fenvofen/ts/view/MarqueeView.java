package com.fenvofen.ts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * One line of text that, from startScroll() until stopScroll(), moves right to left across the
 * view, over and over. The movement is the view's own scrollX: the text is drawn just past the
 * right edge, so scrolling by the view's width plus the text's width carries it out on the left.
 */
public class MarqueeView extends View {
    private static final long FRAME_DELAY = 16;     // 每一步的间隔，单位毫秒
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler scrollHandler = new Handler(Looper.getMainLooper());
    private final int step;                         // 每一步移动的像素
    private String text = "";
    private int marginTop;
    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            int x = getScrollX() + step;
            // Once the text has fully left on the left, it enters again from the right.
            if (x > getWidth() + paint.measureText(text)) {
                x = 0;
            }
            scrollTo(x, 0);
            scrollHandler.postDelayed(this, FRAME_DELAY);
        }
    };

    public MarqueeView(Context context) {
        super(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        paint.setColor(Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics));
        // A dark shadow keeps the white text readable over bright video.
        paint.setShadowLayer(2 * metrics.density, metrics.density, metrics.density, Color.BLACK);
        step = Math.max(1, Math.round(1.5f * metrics.density));  // about 90 dp a second
    }

    /**
     * A new text starts again from the right edge.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        scrollTo(0, 0);
        invalidate();
    }

    public String getText() {
        return text;
    }

    /**
     * How far below the view's top the top of the line runs, in pixels.
     */
    public void setMarginTop(int px) {
        marginTop = px;
        invalidate();
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setVisable(boolean visable) {
        setVisibility(visable ? VISIBLE : INVISIBLE);
    }

    public void startScroll() {
        scrollHandler.removeCallbacks(scroller);
        scrollHandler.postDelayed(scroller, FRAME_DELAY);
    }

    /**
     * The text stays where it is.
     */
    public void stopScroll() {
        scrollHandler.removeCallbacks(scroller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText(text, getWidth(), marginTop - paint.ascent(), paint);
    }
}
