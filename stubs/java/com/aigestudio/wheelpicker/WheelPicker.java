// Stand-in for the WheelPicker library view (not served by any registry here), written for this
// project: a plain view holding only the member the app sets.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WheelPicker extends View {
    private int visibleItemCount = 7;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
    }
}
