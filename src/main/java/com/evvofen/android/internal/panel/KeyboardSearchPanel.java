/*
 * Search bar for the keyboard, made of a text field, a delete button and an exit button, inflated
 * lazily from a layout. A context must first be given through onKeyboardCreate or
 * onCreateCandidateView, because inflation uses it. show sizes, themes, clears and optionally
 * focuses the field. The text watcher shows the delete button only while the field holds text, and
 * the Events handler hears exit and delete clicks. onKeyboardDestroy detaches the view and drops
 * every cached view, so the next access inflates anew.
 */
package com.evvofen.android.internal.panel;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.lib.ui.roboto.EditTextViewRobotoRegular;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ViewUtils;

public class KeyboardSearchPanel implements TextWatcher
{
	private Context iContext;
	private View iView;
	private EditText iEditText;
	private View btnDelete;
	private Events iEventsHandler;
	/**
	 * Static, so it is shared by all instances; -1 means no height has been set yet.
	 */
	private static int sRecentHeight = -1;

	public void onKeyboardCreate(Context aContext)
	{
		iContext = aContext;
	}
	
	public void onCreateCandidateView(Context aContext)
	{
		iContext = aContext;
	}

	public void setEventsHandler(Events aEventsHandler)
	{
		iEventsHandler = aEventsHandler;
	}
	
	public boolean isShown()
	{
		return isViewCreated() && iView.isShown();
	}
	
	/**
	 * Example: after show(300, ...), show(true, ...) reuses 300. After a show with WRAP_CONTENT
	 * the stored value is that negative constant, so the check here fails and WRAP_CONTENT is
	 * used.
	 */
	public void show(boolean aUseRecentHeight, final boolean aSetFocus)
	{
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (aUseRecentHeight && sRecentHeight > 0)
			height = sRecentHeight;
		
		show(height, aSetFocus);
	}
	
	public void show(int aHeight, final boolean aSetFocus)
	{
		View view = getView();
		// The height is written, stored and laid out again only when it differs from the current
		// one.
		if (view.getLayoutParams().height != aHeight)
		{
			view.getLayoutParams().height = aHeight;
			sRecentHeight = aHeight;
			
			view.requestLayout();
		}

		// The theme is read on every show, so a theme change takes effect the next time the bar
		// opens.
		KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);
		iView.setBackgroundColor(kbProps.getColor("emojisTopPanel"));
		ImageView exitBtn = (ImageView)iView.findViewById(R.id.btnExit);
		exitBtn.setImageResource(kbProps.isDark() ? R.drawable.exit_btn_white : R.drawable.exit_btn_dark);
		
		view.setVisibility(View.VISIBLE);
		
		// Clearing fires onTextChanged, which hides the delete button for the empty field.
		getEditText().getText().clear();
		getEditText().clearFocus();
		if (aSetFocus)
		{
			// Posting moves the focus request to a later message on the view's thread, after this
			// show has made the view visible and cleared focus.
			getEditText().post(new Runnable()
			{
				@Override
				public void run()
				{
					getEditText().requestFocus();
					getEditText().setCursorVisible(true);
				}
			});
		}
	}
	
	public void hide()
	{
		// Does nothing before the view exists.
		if (isViewCreated())
		{
			getView().setVisibility(View.GONE);
		}
	}
	
	public boolean isViewCreated()
	{
		return iView != null;
	}
	
	public View getView()
	{
		if (iView == null)
		{
			// Listeners are wired only here, once per inflation.
			iView = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.keyboard_search_panel, null);
			iView.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (iEventsHandler != null)
						iEventsHandler.onExitSearch();
				}
			});
			
			iView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The text is cleared before the handler is told, so the handler sees an empty
					// field.
					getEditText().getText().clear();
					if (iEventsHandler != null)
						iEventsHandler.onDeleteSearch();
				}
			});
			
			getEditText().addTextChangedListener(this);
			// Starts hidden because a newly inflated field has no text.
			getDeleteButton().setVisibility(View.INVISIBLE);
		}
		
		return iView;
	}
	
	public EditText getEditText()
	{
		if (iEditText == null)
		{
			// The cast needs txtSearchPanel to be an EditTextViewRobotoRegular, or it throws
			// ClassCastException.
			iEditText = (EditText)getView().findViewById(R.id.txtSearchPanel);
			((EditTextViewRobotoRegular)iEditText).disableContextualMenu(true);
		}
		
		return iEditText;
	}
	
	public View getDeleteButton()
	{
		if (btnDelete == null)
		{
			btnDelete = getView().findViewById(R.id.btnDelete);
		}
		
		return btnDelete;
	}
	
	public String getText()
	{
		return getEditText().getText().toString();
	}
	
	public boolean hasText()
	{
		return getEditText().getText().length() > 0;
	}
	
	public void setHint(CharSequence aHint)
	{
		getEditText().setHint(aHint);
	}
	
	public void onKeyboardDestroy()
	{
		if (iView != null)
		{
			// Removes the view from its parent, then clears all cached views so later getters
			// inflate a new one.
			ViewUtils.removeFromParent(iView);
			
			iEditText = null;
			btnDelete = null;
			iView = null;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// INVISIBLE rather than GONE keeps the button's space reserved when the text is null or
		// empty.
		boolean showDeleteButton = s != null && s.length() > 0;
		getDeleteButton().setVisibility(showDeleteButton ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}
	
	public static interface Events
	{
		public void onDeleteSearch();
		public void onExitSearch();
	}
}
