/*
 * Shows synonyms for a word. A lookup can start from the tablet search field, the action-bar
 * search view, a tapped synonym row, or a word handed in before resume. Each request goes
 * asynchronously through the web-service client, and the shared iResponseHandler flattens the
 * result into iItems. From that array the view is rebuilt as animated rows under a header holding
 * the original word, with define, copy and speak actions. The item count decides whether the info,
 * not-found or list layout is shown. iItems, iWordToSearch and iOrigWord are saved to the
 * instance-state bundle and re-rendered when the content view exists.
 */
package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.object.Syns;
import com.evvofen.android.app.ws.FavoritesWS;
import com.evvofen.android.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.android.app.ws.result.GetSynonymsResult;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.page.R;

import java.util.ArrayList;

public class SynonymsFragment extends BaseFragment {

	private static final String TAG = SynonymsFragment.class.getSimpleName();
	/**
	 * Flattened synonyms of the last result, in part-of-speech order. The constructor and
	 * clearFragmentData set it to an empty array rather than null, because showInfoWhenListIsEmpty
	 * and showNotFoundWhenListIsEmpty read its length without a null check.
	 */
	private Syns[] iItems;
	
	/**
	 * Word handed in through setWordToSearch. onResume searches it once, then resets it to empty
	 * so a later resume does not repeat the request.
	 */
	private String iWordToSearch;
	
	/**
	 * Original word of the last result; it becomes the header text when rows are rebuilt from
	 * saved state.
	 */
	private String iOrigWord;
	 
	/**
	 * Holds the word that was shown when a synonym row was tapped.
	 */
	private String iTextBeforeSeeAlso;
		
	/**
	 * Copy/define popup currently on screen. While it is non-null createPopup opens nothing, and
	 * the popup's dismiss listener sets it back to null.
	 */
	private PopupWindow iCopyDefinePopup;
	private LayoutInflater iLayoutInflater;
	
	private LinearLayout infoLayout;
	private LinearLayout infoLinearLayout;
	private RelativeLayout notFoundLayout;
	private LinearLayout listLayout;
	private boolean isCameFromDictionary;
	private RelativeLayout listviewHeader;
	private EditText tabletSearchView;

	private int origFontSize = 0;
	
	private String iPreviousword = "";
	
	/**
	 * Starts with an empty item array so length checks work before any result arrives, and keeps
	 * an inflater for building the popup later.
	 */
	public SynonymsFragment(MainActivity aMainActivity) {
		super(aMainActivity);
		
		
		if(iItems == null) iItems = new Syns[0];		

		iLayoutInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setFragmentName("Synonyms");
	}

	

	/**
	 * A pending word is looked up with context when the stored contextual element has a sentence,
	 * otherwise as a plain word. Either way the sentence and the word are cleared so each is used
	 * once. A pending word needs setContextualElement to have been called first, since its
	 * sentence is read without a null check.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		if (Utils.hasContent(iWordToSearch)) {
			isCameFromDictionary = true;
			if (infoLinearLayout != null) {
				infoLinearLayout.removeAllViews();
			}
			// The header stays hidden until the new result arrives; notifyDataChanged shows it
			// again with an animation.
			listviewHeader.setVisibility(View.INVISIBLE);
			
			if (iContextualElement.sentence.length() > 0) {
				loadContextualSynonyms(iContextualElement);
				iContextualElement.sentence = "";
			} else {
				loadSynonyms(iWordToSearch);
			}
			
			iWordToSearch = "";
			
			// Passing false leaves focus alone while the request is still in flight.
			showInfoWhenListIsEmpty(false);
		} else {
			showInfoWhenListIsEmpty(true);
		}
	};
	
	
	/**
	 * The content view is inflated once and reused on later calls. On first inflation the layouts
	 * are looked up, and items restored earlier are rendered at once.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);  
		
		View reusedView = reuseContentView();
		if (reusedView == null) {			
			iContentView = inflater.inflate(R.layout.fragment_synonyms, container, false);

			infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
			notFoundLayout = (RelativeLayout) findViewById(R.id.notFoundLayout);
			listLayout = (LinearLayout) findViewById(R.id.syn_item_card);
			listviewHeader = (RelativeLayout) findViewById(R.id.syn_listview_header_placeholder);

			initTabletSearchView();
			
			createSynList();

			if (hasItems()) {
				setContentNew(iOrigWord);			
			}

			showInfoWhenListIsEmpty();
			
			reusedView = iContentView;		
		}  
		
		return reusedView; 
	}

	
	/**
	 * The tablet search field exists only in some layouts, so every listener is attached inside
	 * the null check.
	 */
	private void initTabletSearchView() {
		tabletSearchView = (EditText) findViewById(R.id.txtSearch);
		if (tabletSearchView != null) {
			tabletSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Empty text starts no search, but the keyboard is hidden anyway and returning
					// true consumes the editor action.
					if (tabletSearchView.getText().length() > 0) {
						loadSynonyms(tabletSearchView.getText().toString());
					}
					getMainActivity().getMainFragment().hideKeyboard();
					return true;
				}
			});
			
			tabletSearchView.addTextChangedListener(new TextWatcher() {
				boolean hadText = false;
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					hadText = (tabletSearchView.getText().length() > 0);
}
				@Override
				public void afterTextChanged(Editable s) {
					// An empty field shows the search icon and any text shows the clear icon, so
					// the image doubles as a clear button.
					boolean isEmpty = (s.length() == 0);

					changeTabletSearchViewImageToSearch(isEmpty);
				}
			});
			// Setting the text fires the watcher above, so the icon matches the initial word from
			// the start.
			tabletSearchView.setText(iWordToSearch);
			
			ImageView txtSearchImage = (ImageView) findViewById(R.id.txtSearchImageView);
			txtSearchImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabletSearchView.requestFocus();
					tabletSearchView.setText("");
				}
			});
		}
		
		
	}
	
	private void changeTabletSearchViewImageToSearch(boolean searchIcon) {
		ImageView trsButton = (ImageView) findViewById(R.id.txtSearchImageView);
		trsButton.setImageDrawable(searchIcon ? getResources().getDrawable(R.drawable.search_icon_on_search_bar) : getResources().getDrawable(renlevik.games.pong.R.drawable.clear_icon));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Null-safe, unlike the layout helpers that read iItems.length directly.
	 */
	private boolean hasItems() {
		return (iItems != null && iItems.length > 0);
	}

	/**
	 * Sends the word, its sentence and its index in that sentence. Both loaders share
	 * iResponseHandler, so either result ends up in setContent.
	 */
	private void loadContextualSynonyms(final ContextualElement aContextualElement) {
		FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());
		ws.getContextualSynonymsAsync(aContextualElement.word, aContextualElement.sentence, aContextualElement.wordIndex, iResponseHandler);
	}

	public void loadSynonyms(final String aWord) {
		FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());
		ws.getSynonymsAsync(aWord, iResponseHandler);
	}

	/**
	 * Order matters here: iOrigWord and iItems must be set before setContentNew, which builds rows
	 * from iItems and the header from the original word.
	 */
	protected void setContent(GetSynonymsResult res) {
		iOrigWord = res.origWord;
		initItemsFromRes(res);
		setContentNew(res);
	}
	
	/**
	 * Shared callback for both lookups. onSuccess renders the result, and onLoad shows or hides
	 * the loading dialog around the request.
	 */
	GingerWSCallbackWithErrorNotifications iResponseHandler = new GingerWSCallbackWithErrorNotifications(iContext) {

		@Override
		public void onSuccess(Object aResponse) {
			GetSynonymsResult res = (GetSynonymsResult)aResponse;

			setContent(res);
			// An empty result here shows the not-found layout rather than the info layout, which
			// separates "nothing found" from "nothing searched yet".
			showNotFoundWhenListIsEmpty();
			AppController.getInstance().onFeatureUsage();
		}

		@Override
		public void onLoad(boolean aLoading) {
			if (aLoading) {				
				showLoadingDialog();
			} else {
				hideLoadingDialog();
			}
		}

		@Override
		public void onCancelled() {			
		}

		@Override
		public void onFailure(Throwable ex) {
			super.onFailure(ex);
		}		
	};

	public void setWordToSearch(String word) {
		iWordToSearch = word;
	}
	
	private void copyToClipboard(String aText) {
		AppLogic.copyText(getMainActivity(), aText, true, "contextMenu", "Synonyms");
	}
	
	/**
	 * An empty word is ignored. Only the word is filled in, so the dictionary receives no sentence
	 * context.
	 */
	private void goToDictionaryFragment(String aText) {
		if (!Utils.isEmpty(aText)) {
			ContextualElement contextualElement = new ContextualElement();
			contextualElement.word = aText;
			getMainActivity().getMainFragment().openDictionaryFragment(contextualElement, isSideFragmentMode());
		}
	}
	
	
	private void showInfoWhenListIsEmpty() {
		showInfoWhenListIsEmpty(true);
	}
	
	/**
	 * With changeFocus true, an empty list focuses the search field and a filled list clears its
	 * focus. With false, focus is left as it is.
	 */
	private void showInfoWhenListIsEmpty(boolean changeFocus) {
		if (iItems.length == 0) {
			infoLayout.setVisibility(View.VISIBLE);
			notFoundLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.GONE);
			if (changeFocus) {
				setFocusOnSearchview(true);
			}
		} else {
			infoLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			if (changeFocus) {
				setFocusOnSearchview(false);
			}
		}
	}


	private void showNotFoundWhenListIsEmpty() {
		if (iItems.length == 0) {
			infoLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
			setFocusOnSearchview(true);
		} else {
			infoLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			setFocusOnSearchview(false);
		}		
	}

	/**
	 * Runs 500 ms later on the content view. In side mode with a tablet field that field is used;
	 * otherwise the action-bar search item is expanded before it is focused. Losing focus also
	 * hides the keyboard.
	 */
	private void setFocusOnSearchview(final boolean getFocus) {
		iContentView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getFocus) {
					if (isSideFragmentMode() && (tabletSearchView != null)) {
						tabletSearchView.requestFocus();
					} else {
						MenuItem searchItem = getMainActivity().getMainFragment().getMenu().findItem(R.id.action_search);
						if (searchItem != null) {
							MenuItemCompat.expandActionView(searchItem);
                            
							SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
							if (searchView != null) {
								searchView.requestFocus();
							}
						}
					}
				} else {
					if (isSideFragmentMode() && (tabletSearchView != null)) {
						tabletSearchView.clearFocus();
					} else {
						MenuItem searchItem = getMainActivity().getMainFragment().getMenu().findItem(R.id.action_search);
						if (searchItem != null) {
							SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
							if (searchView != null) {
								searchView.clearFocus();
							}
						}
					}
				
					getMainActivity().getMainFragment().hideKeyboard();					
				}
			}
		}, 500);
	}
	
	/**
	 * Returns the fields to the same state the constructor leaves them in.
	 */
	@Override
	protected void clearFragmentData() {
		iItems = new Syns[0];
		iWordToSearch = "";
		iOrigWord = null;
		iTextBeforeSeeAlso = null;
	}
	
	/**
	 * Dialog mode removes the side margins; otherwise the tablet margin dimension is truncated to
	 * whole pixels. The cast assumes the parent sits in a LinearLayout.
	 */
	@Override
	protected void onInitViewColors(boolean aDialogMode, View aView, Resources aRes) {
		View parent = iContentView.findViewById(renlevik.games.pong.R.id.parent);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();

		if (aDialogMode) {
			params.leftMargin = 0;
			params.rightMargin = 0;
		} else {
			float margins = getResources().getDimension(R.dimen.right_left_margins_for_tablets);			
			params.leftMargin = (int)margins;
			params.rightMargin = (int)margins;
		}
	}


	/**
	 * Uses two passes: one counts all synonyms, the other copies them. For example, groups of 3
	 * and 2 synonyms give 5 items, with the first group's three at indexes 0 to 2.
	 */
	private void initItemsFromRes(GetSynonymsResult res) {
		
		// Null or empty groups give an empty array, never null.
		if (res.synsByPos == null || res.synsByPos.length == 0) {
			iItems = new Syns[0];
			return;
		}
		
		// Flatten the synonyms of all parts of speech into one list
		int totalItemsCount = 0;
		int i,j;
		for (i=0; i<res.synsByPos.length; i++) {
			totalItemsCount += res.synsByPos[i].syns.length;
		}

		iItems = new Syns[totalItemsCount];
		
		// The counter is reused as the write index for the copy pass.
		totalItemsCount = 0;
		for (i=0; i<res.synsByPos.length; i++) {
			for (j=0; j<res.synsByPos[i].syns.length; j++) {
				iItems[totalItemsCount] = res.synsByPos[i].syns[j];
				totalItemsCount++;
			}
		}
	}

	@Override
	public void onSaveInstanceStateForFragment(Bundle outState)	{
		super.onSaveInstanceStateForFragment(outState);		
		// This marker tells restoreInstanceStateForFragment that the bundle holds this fragment's
		// keys.
		outState.putBoolean("SynonymsFragment", true);

		outState.putParcelableArray("SynonymsFragment.iItems", iItems);
		
		outState.putString("SynonymsFragment.iWordToSearch", iWordToSearch);
		
		outState.putString("SynonymsFragment.iOrigWord", iOrigWord);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void restoreInstanceStateForFragment(Bundle bundle) {
		boolean saved = bundle.getBoolean("SynonymsFragment", false);
		if (saved) {

		iItems = (Syns[]) bundle.getParcelableArray("SynonymsFragment.iItems");

		// The getString overload with a default value exists only from API 12, so older devices
		// use the Utils helper with the same fallback.
		if (Build.VERSION.SDK_INT >= 12) {
			iWordToSearch = bundle.getString("SynonymsFragment.iWordToSearch", iWordToSearch);
			iOrigWord = bundle.getString("SynonymsFragment.iOrigWord", iOrigWord);
		} else {
			iWordToSearch = Utils.getBundleString(bundle, "SynonymsFragment.iWordToSearch", iWordToSearch);
			iOrigWord = Utils.getBundleString(bundle, "SynonymsFragment.iOrigWord", iOrigWord);
		}
		
		// If the view does not exist yet, onCreateView renders the restored items instead.
		if (isContentViewCreated()) {
			if (hasItems()) {
				setContentNew(iOrigWord);
			}			
			showInfoWhenListIsEmpty();
		}
		}
	}
	
	private ContextualElement iContextualElement;
	public void setContextualElement(ContextualElement contextualElement) {
		iContextualElement = contextualElement;
	}
	
	@Override
	protected int getFragmentStyle(boolean aTabletMode)	{
		// Phone mode always uses style 1; tablet mode defers to the base class.
		return !aTabletMode ? 1 : super.getFragmentStyle(aTabletMode);			
	}
	
	@Override
	public int getMenuResId() {
		return R.menu.synonyms_menu;
	}
	
	@Override
	public boolean onMenuButtonSelected(MenuItem item) {
		// The search action is consumed here with no extra work.
		if (item.getItemId() == R.id.action_search) {
			return true;
		}

		return false;
	}

	
	private void createSynList() {
		infoLinearLayout = (LinearLayout) findViewById(R.id.syn_info_linearlayout);
	}
	
	private void updateScrollViewAdapter(ArrayList<String> resultsList) {
		notifyDataChanged();
	}
	/**
	 * Kept as a field so the animation listener can restore the elevation read before the rows
	 * animate.
	 */
	int elevetion = 0;
	/**
	 * Rebuilds every row from iItems, starting from an empty container.
	 */
	private void notifyDataChanged() {
		infoLinearLayout.removeAllViews();
		final CardView cardView = (CardView) iContentView.findViewById(R.id.synoCardView);
		// Drop the card elevation while the items animate in, restore it when the first one finishes
		if (cardView != null) {
			elevetion = (int) cardView.getCardElevation();
			cardView.setCardElevation(0);
		}
		Animation anim1 = AnimationUtils.loadAnimation(iContext, renlevik.games.pong.R.anim.up_from_bottom_syno);
		listviewHeader.setVisibility(View.VISIBLE);
		listviewHeader.startAnimation(anim1);
        // j is incremented before use, so each offset is (i+2)*70 ms: 140 ms for the first row and
        // 210 ms for the second, giving a cascade after the header.
        int j = 1;
		for (int i = 0 ; i < iItems.length; i++) {
			j++;
			final View itemToAdd = generateItem(i);
			Animation animation = AnimationUtils.loadAnimation(iContext, renlevik.games.pong.R.anim.up_from_bottom_syno);
			animation.setStartOffset(j * 70);
			// Only the first row restores the elevation. That happens when its animation ends,
			// while later rows may still be moving.
			if (i==0) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						if (cardView != null) {
							cardView.setCardElevation(elevetion);
						}
					}
				});
			}
			itemToAdd.startAnimation(animation);
			infoLinearLayout.addView(itemToAdd);
		}
		// Hides the divider under the last row only.
		if (infoLinearLayout.getChildCount() > 0) {
			infoLinearLayout.getChildAt(infoLinearLayout.getChildCount() - 1).findViewById(R.id.bottomLine).setVisibility(View.INVISIBLE);
		}
		infoLinearLayout.invalidate();
	}
	
	
	/**
	 * A fresh row is inflated per item. The button opens the copy/define popup for that row, and
	 * tapping the row searches the synonym itself.
	 */
	private View generateItem(final int position) {
		View rowView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.syn_listview_item, null, false);
		TextView textView = (TextView) rowView.findViewById(R.id.syn_item_text);
		
		textView.setText(iItems[position].word);
		ImageView popupButton = (ImageView) rowView.findViewById(R.id.syn_item_button);
		popupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPopup(iItems[position].word, position);
			}
		});
		
		rowView.findViewById(R.id.syn_item_inner_relative).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The tablet field is filled and searched directly in side mode. Otherwise the
				// word is submitted as the action-bar query.
				iTextBeforeSeeAlso = iOrigWord;
				MenuItem searchItem = getMainActivity().getMainFragment().getMenu().findItem(R.id.action_search);
				if (isSideFragmentMode() && tabletSearchView != null) {
					tabletSearchView.setText(iItems[position].word);
					loadSynonyms(iItems[position].word);
				} else if (searchItem != null) {
					SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
					if (searchView != null) {
						searchView.setQuery(iItems[position].word, true);
					}
				}						
			}});
		
		return rowView;
	}
	
	
	/**
	 * Each action captures headerText, so it acts on the word the header was built for.
	 */
	private void setHeaderTextAndClickables(final String headerText) {
		TextView header = (TextView) listviewHeader.findViewById(R.id.syn_header_text);
		header.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
		header.setText(headerText);
		
		final View defHeader = listviewHeader.findViewById(R.id.syn_header_define);
		defHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { goToDictionaryFragment(headerText); }
		});
		
		final View copyHeader = listviewHeader.findViewById(R.id.syn_header_copy);
		copyHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { copyToClipboard(headerText); }
		});
		
		final View tts = listviewHeader.findViewById(R.id.syn_header_tts);
		tts.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				speakOut(headerText);
				BIEvents.sendTextToSpeech("synonyms");
			}
		});
	}
	
	
	private void setContentNew(String word) {
		ArrayList<String> resultsList = new ArrayList<String>();
		for (int i = 0 ; i < iItems.length; i++) {
			resultsList.add(iItems[i].word);
		}
		// Rows are rebuilt before the header text and its actions are set.
		notifyDataChanged();
		setHeaderTextAndClickables(word);
	}
	
	
	private void setContentNew(GetSynonymsResult res) {
		setContentNew(res.origWord);
	}
	
	/**
	 * Opens at most one popup at a time. The position picks the anchor row in infoLinearLayout,
	 * whose children match iItems indexes.
	 */
	private void createPopup(final String word, final int position) {
		if (iCopyDefinePopup == null) {
			final PopupWindow pw = new PopupWindow(iContext.getApplicationContext());
			pw.setTouchable(true);
			pw.setFocusable(true);
			pw.setOutsideTouchable(false);
			pw.setAnimationStyle(android.R.style.Animation_Dialog);
			
			pw.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						pw.dismiss();
						handled = true;
					}
					return handled;
				}				
			}); 
			
			// API 21 and later get a plain white background with a 5 dp elevation; earlier
			// versions use a framed dialog drawable.
			if (Build.VERSION.SDK_INT >= 21) { //Lollipop
				pw.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				pw.setElevation(Utils.getPixelsFromDps(iContext, 5.0F));	
			} else {				
				pw.setBackgroundDrawable(iContext.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
			}
			
						
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					iCopyDefinePopup = null;
				}
			});
			
			pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			 
			FrameLayout layout = new FrameLayout(iContext);
			
			View view = iLayoutInflater.inflate(R.layout.syn_copy_define_popup, layout);
			// Measuring with unspecified size gives the popup's natural size, which placement
			// needs before it is shown.
			view.measure(0, 0);
			
			RelativeLayout btnCopy = (RelativeLayout) view.findViewById(R.id.syn_copy);
			btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					copyToClipboard(word);
					pw.dismiss();
				}
			});
			RelativeLayout btnDefine = (RelativeLayout) view.findViewById(R.id.syn_define);
			btnDefine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToDictionaryFragment(word);
					pw.dismiss();
				}
			});		
			
			pw.setContentView(layout);
			
			View anchorView = infoLinearLayout.getChildAt(position);
			
			layout.measure(0, 0);
			
			int[] location = new int[2];
			anchorView.findViewById(R.id.syn_item_button).getLocationOnScreen(location);
			// Right-aligns the popup with the row button. For example, a button at x=900 that is
			// 60 wide and a popup 300 wide give x=660.
			int x = location[0] - layout.getMeasuredWidth() + anchorView.findViewById(R.id.syn_item_button).getWidth();
			int y = location[1];
			
			// Move the popup up if it would extend past the bottom of the screen
			int offsetY = 0;
			int scrHeight = ViewUtils.getScreenHeight(false, getActivity());
			int popupLowerY = y + layout.getMeasuredHeight();
			
			// For example, y=1800, a popup 200 tall and a screen 1920 tall give a lower edge of
			// 2000, an offset of 80 and a top at 1725 after the +5 nudge.
			if (scrHeight < popupLowerY) {
				offsetY = popupLowerY - scrHeight;
			}
			Utils.fixPopupsDefaultProperties(pw);
			// Gravity 0 makes x and y offsets from the screen's top-left corner, matching
			// getLocationOnScreen.
			pw.showAtLocation(infoLinearLayout, 0, x - 5, y + 5 - offsetY);
			
			iCopyDefinePopup = pw;
		}
	}

	/**
	 * Returns the on-screen child for a visible position, adjusted by the header count. For an
	 * off-screen position it asks the adapter to build a new view.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = listView.getHeaderViewsCount() + pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Keeps the menu handed to the fragment in iMenu.
		iMenu = menu;
	}
	
	private Menu iMenu; 
}
