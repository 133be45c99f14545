/*
 * A named list of interest objects backed by a Vector, with add, lookup by index, and removal by
 * index or by id. Each successful removal also calls InterestManager.onInterestObjectRemoved,
 * which asks the server to remove the item and then replaces the singleton's list with the
 * server's result. InterestManager reads hasChanged after a sentence query to decide whether to
 * apply the result.
 */
package com.evvofen.android.internal.panel.interests;

import java.util.List;
import java.util.Vector;

public class IntersetList {
    public String catagory = "";
    public boolean hasChanged = false;
    public List<IntersetObject> intersetObjectList = null;

    public IntersetList(String catagory) {
        this.catagory = catagory;
        this.intersetObjectList = new Vector<IntersetObject>();
    }

    public void addInterestObject(IntersetObject intersetObject){
        intersetObjectList.add(intersetObject);
    }

    /**
     * Scans the list in order and removes the first item whose interestId matches, returning its
     * index. For example, with ids [a, b, c], "b" returns 1. A null id or no match returns -1. The
     * loop returns right after the removal, so the iterator is never advanced over a changed list.
     */
    public int removeInterestObjectById(String aInterestId){
        if(aInterestId != null) {
            int i = -1;
            for (IntersetObject currentItem : intersetObjectList) {
                i++;
                if (currentItem.interestId.equals(aInterestId)) {
                    removeInterestObjectByLocation(i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes are silently ignored, and no server call is made for them.
     */
    public void removeInterestObjectByLocation(int aLocationInList){
        if (aLocationInList >= 0 && aLocationInList < intersetObjectList.size()){
            IntersetObject removedObject = intersetObjectList.remove(aLocationInList);
            if(removedObject != null) {
                InterestManager.getInstance().onInterestObjectRemoved(removedObject);
            }
        }
    }

    /**
     * Returns null instead of throwing when the index is out of range.
     */
    public IntersetObject getIntersetObjectByLocation(int aLocationInList){
        if (aLocationInList >= 0 && aLocationInList < intersetObjectList.size()){
            return intersetObjectList.get(aLocationInList);
        } else {
            return null;
        }
    }
}
