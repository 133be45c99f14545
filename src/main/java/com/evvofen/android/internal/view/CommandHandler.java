package com.evvofen.android.internal.view;

import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;

/**
 * Carries out an app command (Definitions.APP_CMD_*) on a text; returns whether it was handled.
 */
public interface CommandHandler {

	boolean onHandleCommand(int aCmd, String aText, ContextualElement aContextualElement);
}
