package com.evvofen.android.internal.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * A context for views shown outside an activity (the keyboard's panels): the activities they
 * start open in a new task.
 */
public class ContextForStartActivity extends ContextWrapper {

	public ContextForStartActivity(Context aBase) {
		super(aBase);
	}

	@Override
	public void startActivity(Intent aIntent) {
		aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(aIntent);
	}
}
