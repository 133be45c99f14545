package com.evvofen.android.internal.controller.automation;

import java.util.List;

/**
 * A keyboard component that tells the user-flow automation where its views are.
 */
public interface ComponentViewsProvider {

    List<ViewRef> getComponentViews();

    boolean isActive();
}
