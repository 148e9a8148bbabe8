/*
 * A React Native view that holds one MarqueeView and shows a list of values as a single scrolling
 * line. setSources joins the list, sets the text and starts scrolling, and onDropViewInstance
 * stops the scroll. The requestLayout override re-measures and re-lays out the view at its current
 * size on the next pass of the message queue, so the natively added marquee gets placed.
 */
package com.fenvofen.ts.view;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;

public class RnMarqueeLabel extends RelativeLayout {
    private ThemedReactContext themedReactContext;
    private MarqueeView marqueeView;

    public RnMarqueeLabel(ThemedReactContext context) {
        super(context.getCurrentActivity());
        themedReactContext = context;
        Log.d("RnMarqueeLabel", "RnMarqueeLabel");
        // 初始化滚动字幕
        marqueeView = new MarqueeView(context.getCurrentActivity());
        addView(marqueeView);
    }

    public void onDropViewInstance() {
        if (marqueeView != null) {
            marqueeView.stopScroll();
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }

    protected void onAfterUpdateTransaction() {
    }

    public void setSources(ArrayList<Object> sources) {
        if (sources != null && sources.size() != 0) {
            // Items are joined with two spaces, so ["a", "b", 3] gives "a  b  3", and a null item
            // adds the text null. An empty or null list clears the text and does not start the
            // scroll.
            String str = "";
            for(Object item : sources) {
                if(str.length() > 0) {
                    str += "  ";
                }
                str += item;
            }
            marqueeView.setText(str);
            marqueeView.startScroll();
        } else {
            marqueeView.setText("");
        }
    }

    public void setVisable(boolean visable) {
        marqueeView.setVisable(visable);
    }
}
