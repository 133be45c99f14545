/*
 * A ScrollView that forwards each scroll change to one optional callback.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView with onScrollChanged listener.
 */
public class ScrollViewEx extends ScrollView {

    public interface OnScrollChanged {
        public void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    /**
     * A single listener; setting a new one replaces the old one, and null turns forwarding off.
     */
    private OnScrollChanged iOnScrollChanged;

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChanged(OnScrollChanged aOnScrollChanged) {
        iOnScrollChanged = aOnScrollChanged;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Forwarded after the super call, so the callback runs once the base view has handled the
        // change.
        if (iOnScrollChanged != null)
            iOnScrollChanged.onScrollChanged(x, y, oldX, oldY);
    }
}
