/*
 * Forwards usage events from UserUsageData through five shared dispatcher instances, each
 * implementing EventDispatcher with one method for plain events and one for units events. The tag
 * and attribute dispatchers write into Batch user data with one editor per event. They save once
 * at the end and then clear what they sent. The event dispatcher records Batch events, while the
 * GA and BI dispatchers accept events and do nothing. Each Batch name gets a prefix by kind: "tg_"
 * for tag collections, "ar_" for attributes and "ev_" for events.
 */
package com.evvofen.android.internal.controller;

import com.batch.android.Batch;
import com.batch.android.BatchUserDataEditor;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class has several static other classes which handles dispatching events to all relevant services.
 */
public class EventDispatchers {
    private static final boolean DBG = false;
    private static final String TAG = EventDispatcher.class.getSimpleName();

    /**
     * Single shared instances, visible in the package, that callers use to send an event to each
     * destination.
     */
    static final BatchAttDispatcher BatchAttDispatcher = new BatchAttDispatcher();
    static final BatchTagDispatcher BatchTagDispatcher = new BatchTagDispatcher();
    static final BatchEventDispatcher BatchEventDispatcher = new BatchEventDispatcher();
    static final BIEventDispatcher BIEventDispatcher = new BIEventDispatcher();
    static final GAEventDispatcher GAEventDispatcher = new GAEventDispatcher();

    /**
     * Contract for one destination: dispatchEvent handles a plain event, and dispatchUnitsEvent
     * handles one that carries a total value.
     */
    interface EventDispatcher {
        void dispatchEvent(UserUsageData.Event aEvent);

        void dispatchUnitsEvent(UserUsageData.UnitsEvent aUnitsEvent);
    }

    /**
     * Adds and removes the event's tags in the user's tag collection on Batch.
     */
    static final class BatchTagDispatcher implements EventDispatcher {
        @Override
        public void dispatchEvent(UserUsageData.Event aEvent) {
            // add each tag of the event to user's tag collection on Batch.
            List<String> tags = aEvent.getEventTags();
            List<String> removeTags = aEvent.getEventTagsToRemove();

            // Runs when either list has entries; && binds tighter than ||, so a null or empty list
            // on one side is fine when the other has content.
            if (tags != null && !tags.isEmpty() || (removeTags != null && !removeTags.isEmpty())) {
                // each event has it's own collection of tags.
                String collection = "tg_" + aEvent.getEventName();

                // All adds and removes go through this one editor and take effect together at
                // save().
                BatchUserDataEditor editor = Batch.User.editor();

                if (tags != null && tags.size() > 0) {
                    for (String tag : tags) {
                        editor.addTag(collection, tag);
                    }

                    // Clears the list it was given, so those tags are not added again if the same
                    // list is dispatched later.
                    tags.clear();
                }

                if (removeTags != null && removeTags.size() > 0) {
                    for (String tag : removeTags) {
                        editor.removeTag(collection, tag);
                    }

                    removeTags.clear();
                }

                editor.save();
            }
        }

        @Override
        public void dispatchUnitsEvent(UserUsageData.UnitsEvent aUnitsEvent) {
            // nothing to do here. not relevant.
        }
    }

    /**
     * This class is meant to add the attributes from UserUsageData.Event to Batch.
     */
    static final class BatchAttDispatcher implements EventDispatcher {
        @Override
        public void dispatchEvent(UserUsageData.Event aEvent) {
            Map<String, Object> att = aEvent.getEventAttributes();

            // dispatch each attribute to Batch.
            if (att != null && !att.isEmpty()) {
                Set<Map.Entry<String, Object>> set = att.entrySet();
                Iterator<Map.Entry<String, Object>> iter = set.iterator();

                BatchUserDataEditor editor = Batch.User.editor();

                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    String key = "ar_" + entry.getKey();

                    Object value = entry.getValue();

                    // Null values are skipped, but they are still dropped when the map is cleared
                    // below.
                    if (value == null) {
                        // nothing to do on null.
                    } else {
                        if (value instanceof String) {
                            editor.setAttribute(key, (String) value);
                        } else if (value instanceof Boolean) {
                            editor.setAttribute(key, (Boolean) value);
                        } else if (value instanceof Integer) {
                            editor.setAttribute(key, (Integer) value);
                        } else if (value instanceof Date) {
                            editor.setAttribute(key, (Date) value);
                        } else if (value instanceof Long) {
                            editor.setAttribute(key, (Long) value);
                        } else if (value instanceof Double) {
                            editor.setAttribute(key, (Double) value);
                        } else {
                            // Any other type, such as Float, throws before save(), so none of this
                            // event's attributes are stored and the map is left as it was.
                            throw new IllegalArgumentException("Batch does not support att from type: " + value.getClass() + ". Att name: " + key);
                        }
                    }
                }

                editor.save();

                // the attributes have been captured - clearing.
                att.clear();
            }
        }

        @Override
        public void dispatchUnitsEvent(UserUsageData.UnitsEvent aUnitsEvent) {
            // nothing to do here. not relevant.
        }
    }

    static final class BatchEventDispatcher implements EventDispatcher {
        @Override
        public void dispatchEvent(UserUsageData.Event aEvent) {
            String eventName = "ev_" + aEvent.getEventName();
            // With the 3-char prefix, the event name itself may have at most 27 chars; a 28-char
            // name gives 31 and throws.
            if (eventName.length() > 30) {
                throw new IllegalArgumentException("The eventName: " + eventName + " is longer than the batch chars limitation => max is 30.");
            }

            Batch.User.trackEvent(eventName, aEvent.getEventLabel());
        }

        @Override
        public void dispatchUnitsEvent(UserUsageData.UnitsEvent aUnitsEvent) {

            String eventName = "ev_" + aUnitsEvent.getEventName();
            // The total is cast to int before being turned into text, so the label has no decimal
            // part.
            String unitLabel = String.valueOf((int) aUnitsEvent.getTotalValue());

            // the total value is sent as the event label.
            Batch.User.trackEvent(eventName, unitLabel);
        }
    }

    /**
     * Takes both kinds of event and sends nothing anywhere.
     */
    static final class GAEventDispatcher implements EventDispatcher {
        @Override
        public void dispatchEvent(UserUsageData.Event aEvent) {
        }

        @Override
        public void dispatchUnitsEvent(UserUsageData.UnitsEvent aUnitsEvent) {
        }
    }

    /**
     * Also does nothing for both kinds of event.
     */
    static final class BIEventDispatcher implements EventDispatcher {
        @Override
        public void dispatchEvent(UserUsageData.Event aEvent) {
            //nothing to do here.
        }

        @Override
        public void dispatchUnitsEvent(UserUsageData.UnitsEvent aUnitsEvent) {
            //nothing to do here.
        }
    }
}
