/*
 * Wraps one Google Analytics tracker in a process-wide singleton and installs a crash handler.
 * init creates the instance once; getInstance throws IllegalStateException before init or after
 * release. Building the instance creates a tracker from XML config, turns on advertising-id
 * collection, and makes CustomExceptionHandler the default uncaught-exception handler unless one
 * is already in place. On a crash the handler notifies the single weakly held listener, reports to
 * the alert reporter, and then either exits quietly for known benign messages or hands off to the
 * handler it replaced. sendEvent and sendTiming drop hits whose category is disabled or when no
 * tracker exists.
 */
package com.evvofen.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.Utils;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;


public class GingerAnalytics {
        private Tracker tracker;
        /**
         * The singleton: set by init and cleared by release.
         */
        private static GingerAnalytics self;
        private Context context;
        
        /**
         * A single static slot: each registration replaces the previous listener. Because the
         * reference is weak, a listener that nothing else holds can be collected and then gets no
         * notice.
         */
        static WeakReference<OnUncaughtExceptionListener> mOnUncaughtExceptionListener;

        /**
         * The dictionary and action-bar category values also appear in isCategoryDisabled, so
         * events sent with them are dropped; WP_CATEGORY is not in that list.
         */
        public static String DICTIOARY_DOWNLOAD_CATEGORY = "Dictionary Download Manager";
		public static String ACTION_BAR_CATEGORY = "Action Bar Usage";
		public static String WP_CATEGORY = "Word Prediction";
 
        private static String TAG = "GingerAnalytics";
        
        private static boolean DBG = false;
        
        public interface OnUncaughtExceptionListener {
        	void OnUncaughtException(Throwable ex);
        }
        
        private GingerAnalytics(Context context) {
                                                                                                                
                if (DBG) {
                        Log.i(TAG, "GingerAnalytics initalizing...");
                }
                
                tracker = createTracker(context);
                context.getApplicationContext();
        }

        public static GingerAnalytics getInstance() {
                if (self == null) {
                        Log.e(TAG, "GingerAnalytics not initialized. Did you forget to call .init()");
                        throw new IllegalStateException("GingerAnalytics not initialized. Did you forget to call .init()");
                }
                return self;
        }

        public static void release() {
        	self = null;
        }
        
        /**
         * Calls after the first return the existing instance and ignore the new context; after
         * release, the next call builds a fresh instance.
         */
        public static GingerAnalytics init(Context context) {
        	if (self == null) {
        		self = new GingerAnalytics(context);
        	}

            return self;
        }

        /**
         * Matched as substrings of the lowercased exception message, so entries must be written in
         * lower case to ever match.
         */
        final static String[] SILENT_CRASH_FOR_ERROR_TYPES = new String[] {
        	"surface was already locked",
        	"could not read input channel file descriptors from parcel"
        };
        
        /**
         * An inner class, so it needs an enclosing instance. It keeps whichever default handler
         * was installed when it was constructed and hands non-silent crashes to that handler.
         */
        public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

        	private  Thread.UncaughtExceptionHandler defaultUEH;

	    	public CustomExceptionHandler() {
	    	    // Read before this handler is installed, so it holds the handler that was in place
	    	    // before.
	    	    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	        }
	
            public void uncaughtException(Thread t, Throwable e) {
            	
            	
            	if (DBG) {
            		Log.i(TAG, "uncaughtException. notifying the listeners");
            	}
            	
            	// The listener is told before reporting and before the process exits or the crash
            	// is handed on.
            	notifyOnUncaughtException(e);
            	
            	boolean silentCrash = false;
				// Only a RuntimeException whose message Utils.hasContent accepts can be silent;
				// for example "Surface was already locked" lowercases to a string containing the
				// first entry, so silentCrash becomes true.
				if(e instanceof RuntimeException) {
            		final String errorMsg = e.getMessage();
            		if(Utils.hasContent(errorMsg)) {
            			final String lcErrorMsg = errorMsg.toLowerCase();
            			for(String error : SILENT_CRASH_FOR_ERROR_TYPES) {
            				if(lcErrorMsg.contains(error)) {
            					silentCrash = true;
            					break;
            				}
            			}
            		}
            	}
            	
            	// The crash is reported in both cases; the flag tells the reporter whether the
            	// crash will be silent.
            	SplunkAlert.getInstance().reportUncaughtException(e, silentCrash);
            	
	        	if (silentCrash) {
	        		// Ends the process with status 2 without calling the previous handler, so that
	        		// handler never sees silent crashes.
	        		System.exit(2);
	        	} else {
	        		defaultUEH.uncaughtException(t, e);
	        	}
	        	
            }

        }
        
        private void notifyOnUncaughtException(Throwable ex) {
        	if (DBG) {
        		Log.i(TAG, "GA is calling notify()");
        	}
        	
			if (mOnUncaughtExceptionListener != null) {
				if (DBG) {
					Log.i(TAG, "Listener is being notified.");
				}
				
				OnUncaughtExceptionListener aListener = mOnUncaughtExceptionListener.get();
				if (aListener != null) {
					// Exceptions thrown by the listener are caught so that reporting and the exit
					// or hand-off below still run.
					try {
						aListener.OnUncaughtException(ex);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (DBG) {
						Log.i(TAG, "Listener is unAvailable. probably Garbage collected");
					}
				}
			}
        }
        
        
        public void sendEvent(String category, String action,String label, Long value) {
        	
        	if (isCategoryDisabled(category)) {
        		return;
        	}
        	
        	if (DBG) {
        		Log.d(TAG, "[GingerAnalytics:sendEvent] category=" + category + ", action=" + action + ", label=" + label +
        				", value=" + value);
        	}
        	
                //if tracker not exist (debug), I think it is fine if we will just stop sending the event
                if (!checkIfTrackerIsNull()) {
                	// A null value builds the event without a value field instead of unboxing
                	// null.
                	if (value != null) {
		                tracker.send(new HitBuilders.EventBuilder()
		                        .setCategory(category)
		                        .setAction(action)
		                        .setLabel(label)
		                        .setValue(value)
		                        .build());
                	} else {
		                tracker.send(new HitBuilders.EventBuilder()
		                        .setCategory(category)
		                        .setAction(action)
		                        .setLabel(label)
		                        .build());                		
                	}
                }
        }
        
        
        /**
         * Activity start and stop go to the GoogleAnalytics instance rather than to this tracker,
         * and they skip the category filter.
         */
        public void sendActivityStart(Activity activity) {
        	if (DBG) {
        		Log.d(TAG, "[GingerAnalytics:sendActivityStart] activity=" + activity);
        	}
        	GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
        
        public void sendActivityStop(Activity activity) {
        	if (DBG) {
        		Log.d(TAG, "[GingerAnalytics:sendActivityStop] activity=" + activity);
        	}
        	GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }        

        public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        	
        	if (isCategoryDisabled(category)) {
        		return;
        	}
        	
        	if (DBG) {
        		Log.d(TAG, "[GingerAnalytics:sendTiming] category=" + category + ", intervalInMilliseconds=" + intervalInMilliseconds + 
        				" ,name=" + name + ", label=" + label);
        	}
        	
                //if tracker not exist (debug), I think it is fine if we will just stop sending the event
                if (!checkIfTrackerIsNull()) {
                		// The interval goes in as the timing value and name as the timing
                		// variable.
                		tracker.send( new HitBuilders.TimingBuilder()
                			.setCategory(category)
                			.setValue(intervalInMilliseconds) // in milliseconds
                			.setVariable(name)
                			.setLabel(label)
                			.build());
                }
        }

        private boolean checkIfTrackerIsNull() {
                if (tracker == null) {
                        Log.d(TAG, "Tracker not exist!");
                        return true;
                }
                return false;
        }
        
        public static void addOnUncaughtExceptionListener(OnUncaughtExceptionListener aListener) {
        	mOnUncaughtExceptionListener = new WeakReference<OnUncaughtExceptionListener>(aListener);
        	if (DBG) {
        		Log.i(TAG, "Listener Enrolled.");
        	}
        }
        
        /**
         * With the flag set, the library's ExceptionReporter sends the crash to the tracker first
         * and then forwards it to a new CustomExceptionHandler. createTracker passes false, so its
         * path installs CustomExceptionHandler directly.
         */
        private void setUncaughtException(Context context,
                        Tracker t, boolean enableGoogleExceptionReporting) {
        	
                if (enableGoogleExceptionReporting) {
        		Thread.UncaughtExceptionHandler googleAnalyticsExceptionHandler = new ExceptionReporter(t, new CustomExceptionHandler(),context);
                    Thread.setDefaultUncaughtExceptionHandler(googleAnalyticsExceptionHandler);
                    t.enableExceptionReporting(true);
            }
            else{
                // install our own handler only once
                Thread.UncaughtExceptionHandler currHandler = Thread.getDefaultUncaughtExceptionHandler();
                // Leaves an existing CustomExceptionHandler in place, so repeated setup does not
                // stack several handlers on top of one another.
                if (currHandler == null || !(currHandler instanceof CustomExceptionHandler)){
                	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
                }
            }
        }        

        /**
         * Synchronized on the instance; it is called from the constructor, which also installs the
         * crash handler through setUncaughtException.
         */
        synchronized Tracker createTracker(Context context) {
        		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        		Tracker t =  analytics.newTracker(R.xml.analytics);
        		t.enableAdvertisingIdCollection(true);
        			setUncaughtException(context,t,false);
        		
        		return t;
	    }
        
        /**
         * Exact, case-sensitive match against the listed names; a null category is never disabled,
         * so its hits are still sent.
         */
        private boolean isCategoryDisabled(String category) {
        	return category != null && category.equals("Usage") ||
        		category != null && category.equals("GingerKeyboardUsage") ||
        		category != null && category.equals("Action Bar Usage") ||
        		category != null && category.equals("GingerKeyboardRephrase") ||
        		category != null && category.equals("Settings") ||
        		category != null && category.equals("AppFirstLaunch") ||
        		category != null && category.equals("SettingsScreens") ||
        		category != null && category.equals("Dictionary Download Manager") ||
        		category != null && category.equals("Installation funnel") ||
        		category != null && category.equals("GingerKeyboardFirstOpened") ||
        		category != null && category.equals("GingerIsEnabled") ||
        		category != null && category.equals("Registration funnel") ||
        		category != null && category.equals("GingerNotEnabled");
        }
}
