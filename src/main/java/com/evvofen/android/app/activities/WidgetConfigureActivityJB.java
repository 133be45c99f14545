/*
 * Runs a widget-adding flow in steps. A fresh start launches a picker activity by action string.
 * The position it returns picks an entry from the installed provider list. A newly allocated
 * widget id is then bound to that provider, directly or through the system bind screen. The
 * provider's configure activity runs if it declares one, and the resulting id is stored as a
 * string through Pref. The allocated id lives in a field that survives recreation, so later steps
 * can fall back to it when a result carries no id.
 */
package com.evvofen.android.app.activities;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evvofen.android.internal.controller.Pref;

import java.util.List;

public class WidgetConfigureActivityJB extends AppCompatActivity {

    /**
     * The host id scopes the widget ids this host allocates. The three request codes let
     * onActivityResult tell which step (pick, bind or configure) is returning.
     */
    private static final int APPWIDGET_HOST_ID = 2222;
    private static final int REQUEST_PICK_APPWIDGET = 1234;
    private static final int REQUEST_CREATE_APPWIDGET = 1235;
    private static final int REQUEST_BIND_APPWIDGET = 1236;

    private AppWidgetManager mAppWidgetManager;
    /**
     * Filled once in onCreate. The picker's returned position is used as an index into this list,
     * so both must share the same order.
     */
    private List<AppWidgetProviderInfo> mWidgetList;
    private AppWidgetHost mAppWidgetHost;
    /**
     * Holds the id from the latest allocateAppWidgetId call. It is the fallback for
     * configureWidget and for cancel cleanup when a result has no id.
     */
    private int mAllocatedId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mWidgetList = mAppWidgetManager.getInstalledProviders();
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        
        // On recreation the flow is already under way, so only the id is restored and the picker
        // is not launched a second time.
        if (savedInstanceState != null) {
            mAllocatedId = savedInstanceState.getInt("allocatedId");
            return;
        }
        Intent intent = new Intent("com.evvofen.android.keyboard.PICK_WIDGET");
        startActivityForResult(intent, REQUEST_PICK_APPWIDGET);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("allocatedId", mAllocatedId);
    }
    
    @TargetApi(16)
	private void selectWidget(int widgetPos) {
        // Each selection allocates a new id before binding. bindAppWidgetIdIfAllowed returns true
        // only when binding is already permitted, otherwise the user is asked.
        mAllocatedId = mAppWidgetHost.allocateAppWidgetId();             
        AppWidgetProviderInfo appWidgetProviderInfo = mWidgetList.get(widgetPos);
        // Check if it is possible to directly bind the selected widget id 
        boolean success = mAppWidgetManager.bindAppWidgetIdIfAllowed(mAllocatedId, appWidgetProviderInfo.provider);
        // A direct bind goes straight to the configure step with the allocated id.
        if (success) {
            configureWidget(null);
        } else {
            // It's not possible to automatically bind the widget. 
        	// We need to ask the user for permission
            Intent intent = new Intent("android.appwidget.action.APPWIDGET_BIND");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAllocatedId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetProviderInfo.provider);
            
            startActivityForResult(intent, REQUEST_BIND_APPWIDGET);                
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_APPWIDGET) {
                // This extra carries a position in mWidgetList, not a widget id, with -1 as the
                // default.
                int widgetPos = data.getIntExtra("widgetId", -1); 
                selectWidget(widgetPos);
            } else if (requestCode == REQUEST_BIND_APPWIDGET) {
            	// The bind screen's result extras carry the id that was just bound.
            	configureWidget(data);
            } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
            	// The configure activity's result is saved before finishing. saveToPrefs does not
            	// finish the activity itself.
            	saveToPrefs(data);
            	finish();
            }
        } else if (resultCode == RESULT_CANCELED) {
        	// Any cancel ends the activity. An id is deleted when the result data carries one,
        	// or the allocated id when a later step returns no data.
        	if (data != null) {
	            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	            if (appWidgetId != -1) {
	                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
	            }
        	} else if (requestCode != REQUEST_PICK_APPWIDGET) {
        	    mAppWidgetHost.deleteAppWidgetId(mAllocatedId);
        	}
        	finish();
        }
    }
    
    private void configureWidget(Intent data) {
        // After a direct bind the data is null, so the id falls back to mAllocatedId. For example,
        // with allocated id 7 the provider info for 7 is looked up.
        Bundle extras = data != null ? data.getExtras() : null;
        int appWidgetId;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        } else {
            appWidgetId = mAllocatedId;
        }
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // A provider without a configure activity is recorded at once, with no further step.
        if (appWidgetInfo.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidgetInfo.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            
            startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
        } else {  
        	Pref.getPref().addWidgetId(getApplicationContext(), String.valueOf(appWidgetId));
        	finish();
        }
    }
    
    public void saveToPrefs(Intent data) {
		// With no extras nothing is stored. The caller still finishes the activity.
		Bundle extras = data.getExtras();		
		if (extras != null) {
			int allocatedId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					int appWidgetId = allocatedId;
					Pref.getPref().addWidgetId(getApplicationContext(),String.valueOf(appWidgetId));
			}
	}
}
