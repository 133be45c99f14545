package com.evvofen.android.internal.controller.keyboard;

import java.util.ArrayList;

/**
 * Back-press handlers ordered newest first.
 */
public class KeyboardEventHandlers {
    
    private ArrayList<OnBackPressedHandler> iOnBackPressedHandlers = new ArrayList<OnBackPressedHandler>();
    
    
    /**
     * Adding handler to back pressed events. The handlers are called in reverse order
     */
    public void addOnBackPressedHandler(OnBackPressedHandler aNewHandler) {
        // Duplicates are ignored. Inserting at index 0 makes the most recently added handler run
        // first.
        if (!iOnBackPressedHandlers.contains(aNewHandler)) {
            iOnBackPressedHandlers.add(0, aNewHandler);
        }
    }
    
    public void removeOnBackPressedHandler(OnBackPressedHandler aNewHandler) {
        iOnBackPressedHandlers.remove(aNewHandler);
    }
    
    public boolean handleBackPressed() {
        // Stops at the first handler that returns true. Returns false when the list is empty.
        // Handlers must not add or remove entries while being called.
        for (OnBackPressedHandler handler : iOnBackPressedHandlers) {
            if (handler.handleBackPressed()) {
                return true;
            }
        }
        return false;
    }
    protected void clearAllHandlers(){
        iOnBackPressedHandlers.clear();
    }
    
    public interface OnBackPressedHandler {
        
        /**
         * @return true if the event should be consumed, false otherwise
         */
        boolean handleBackPressed();
    }
}
