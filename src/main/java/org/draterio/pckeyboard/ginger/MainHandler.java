/*
 * Dispatches messages on its Looper to the input method service, which it holds only weakly, so a
 * collected service simply drops pending messages.
 */
package org.draterio.pckeyboard.ginger;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MainHandler extends Handler {

	private final WeakReference<CombinedInputMethodService> myObjectWeakReference;

	public MainHandler(CombinedInputMethodService myClassInstance) {
		myObjectWeakReference = new WeakReference<>(myClassInstance);
	}

	@Override
	public void handleMessage(Message msg)
	{
		CombinedInputMethodService obj = myObjectWeakReference.get();
		// Any other what value is ignored without error.
		if (obj!=null){
			// 2 switches to the Japanese input, 1 to the Latin one
			if(msg.what == 2)
				obj.handleSetJapanese(msg);
			else if(msg.what == 1)
				obj.handleSetLatin(msg);

		}
	}
}
