/*
 * Registers RnMarqueeLabel with React Native and passes its sources and visable props to the view,
 * forwarding the drop and after-update hooks after the base class runs.
 */
package com.fenvofen.ts.view;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import io.reactivex.annotations.Nullable;

public class RnMarqueeLabelManager extends ViewGroupManager<RnMarqueeLabel> {
    @Override
    protected RnMarqueeLabel createViewInstance(ThemedReactContext themedReactContext) {
        return new RnMarqueeLabel(themedReactContext);
    }

    @Override
    public void onDropViewInstance(RnMarqueeLabel view) {
        super.onDropViewInstance(view);
        view.onDropViewInstance();
    }

    @Override
    protected void onAfterUpdateTransaction(RnMarqueeLabel rnMarqueeLabel) {
        super.onAfterUpdateTransaction(rnMarqueeLabel);
        rnMarqueeLabel.onAfterUpdateTransaction();
    }

    @ReactProp(name = "sources")
    public void setSources(RnMarqueeLabel rnMarqueeLabel, @Nullable ReadableArray sources) {
        // A null array, as when the prop is removed, keeps the old text. An empty array reaches
        // the view and clears it.
        if(sources != null) {
            rnMarqueeLabel.setSources(sources.toArrayList());
        }
    }

    @ReactProp(name = "visable")
    public void setVisable(RnMarqueeLabel rnMarqueeLabel, boolean visable) {
        rnMarqueeLabel.setVisable(visable);
    }

    @Override
    public String getName() {
        return "RnMarqueeLabel";
    }
}
