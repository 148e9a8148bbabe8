package com.fenvofen.ts.view;

import android.content.Context;
import android.view.View;

// SKELETON: to be filled.
public class MarqueeView extends View {
    public MarqueeView(Context context) { super(context); }
    public void setText(String text) { }
    public void setMarginTop(int px) { }
    public void setVisable(boolean visable) { }
    public void startScroll() { }
    public void stopScroll() { }
}
