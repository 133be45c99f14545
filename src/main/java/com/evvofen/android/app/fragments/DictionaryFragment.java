/*
 * Looks up dictionary definitions for a word and shows them as a header plus rows in two scrolling
 * containers: one for parts of speech and numbered definitions, and a card for "See also" entries.
 * A word arrives in one of three ways: set before resume through setWordToSearch and
 * setContextualElement, typed into the in-layout search field, or tapped as a see-also entry. Each
 * path starts an asynchronous FavoritesWS request whose result reaches iResponseHandler. onSuccess
 * flattens the result into iItems, rebuilds the views with notifyDataChanged, and switches which
 * of the info, not-found and results panels is visible. iItems, the pending word and the shown
 * word are saved to and restored from a Bundle, which is why Item is Parcelable.
 */
package com.evvofen.android.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.object.Defs;
import com.evvofen.android.app.object.DefsByPos;
import com.evvofen.android.app.ws.FavoritesWS;
import com.evvofen.android.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.android.app.ws.result.GetDefinitionsResult;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.page.R;

import java.util.ArrayList;

public class DictionaryFragment extends BaseFragment {

	private final static String TAG = "" + DictionaryFragment.class.getSimpleName();
	/**
	 * Flat list in display order: a title per part of speech, then its numbered definitions, then
	 * an optional "See also" title and its entries. It is replaced as a whole rather than edited
	 * in place.
	 */
	private ArrayList<Item> iItems;
	/**
	 * Pending word that onResume consumes once; it is reset to "" after the request is sent.
	 */
	private String iWordToSearch;
	/**
	 * Read in onResume whenever iWordToSearch has content, so it must be set before then; a
	 * non-empty sentence selects the contextual request.
	 */
	private ContextualElement iContextualElement;
	private LinearLayout infoLinearLayout;
	/**
	 * Header showing the word with copy, synonyms and speech buttons; created lazily and then
	 * reused for later results.
	 */
	private View iNewHeaderView;
	private TextView btnOption;
	private RelativeLayout notFoundLayout;
	private LinearLayout infoLayout;
	/**
	 * Word as returned by the service; it is the header text and the target of the copy, synonyms
	 * and speech buttons.
	 */
	private String iOrigWord;
	/**
	 * Holds the word that was shown when a see-also entry was tapped; cleared in
	 * clearFragmentData.
	 */
	private String iTextBeforeSeeAlso;
	private EditText tabletSearchView;
	private LinearLayout infoLinearLayoutSeeAlso;
	private FrameLayout linearLayoutSeeAlsoCardView;
	private boolean isCameFromSyno;
	
	private int colorLine = 0;
	private int colorLblDescription = 0; 
	private ScrollView infoScrollView;
	private View btnClear;

	/**
	 * Single handler shared by the plain and contextual requests and by every see-also tap.
	 */
	GingerWSCallbackWithErrorNotifications iResponseHandler = new GingerWSCallbackWithErrorNotifications(iContext) {
		@Override
		public void onSuccess(Object aResponse) {
			GetDefinitionsResult res = (GetDefinitionsResult) aResponse;
			// setContent must replace iItems before showNotFoundWhenListIsEmpty reads its size, so
			// an empty result shows the not-found panel.
			setContent(res);
			showNotFoundWhenListIsEmpty();
			AppController.getInstance().onFeatureUsage();
		}

		@Override
		public void onLoad(boolean aLoading) {
			// The keyboard is hidden both when loading starts and when it ends.
			getMainActivity().getMainFragment().hideKeyboard();
			if (aLoading) {
				showLoadingDialog();
			} else {
				hideLoadingDialog();
			}
		}

		@Override
		public void onFailure(Throwable ex) {
			super.onFailure(ex);
		}

		@Override
		public void onCancelled() {
		}
	};
	
	public DictionaryFragment(final MainActivity aMainActivity) {
		super(aMainActivity);
		// Created here so size() calls in onResume and the visibility methods have a list to read
		// before any result arrives.
		if (iItems == null) {
			iItems = new ArrayList<Item>();
		}
		setFragmentName("Define");
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// A pending word starts a request and moves no focus. Otherwise any existing rows are
		// rebuilt and focus follows whether the list is empty.
		if(Utils.hasContent(iWordToSearch)){
			isCameFromSyno = true;
			
			// The sentence is cleared after use so a later resume with only a word sends a plain
			// request instead of repeating the contextual one.
			if(iContextualElement.sentence.length() > 0){
				loadContextualDefines(iContextualElement);
				iContextualElement.sentence = "";
			}else loadDefines(iWordToSearch);
			iWordToSearch = "";
			showInfoWhenListIsEmpty(false);
		}else{
			if(iItems.size() > 0){
				notifyDataChanged();
			}
			showInfoWhenListIsEmpty(true);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// reuseContentView hands back an existing view. Fields are bound only when the layout is
		// inflated afresh.
		View view = reuseContentView();
		if(view == null){
			iContentView = inflater.inflate(R.layout.fragment_dictionary, container, false);
			infoLinearLayout = (LinearLayout) findViewById(R.id.def_info_linearlayout);
			infoLinearLayoutSeeAlso = (LinearLayout) findViewById(R.id.linearLayoutSeeAlso);
			linearLayoutSeeAlsoCardView = (FrameLayout) findViewById(R.id.dic_see_also_card);
			infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
			notFoundLayout = (RelativeLayout) findViewById(R.id.notFoundLayout);
			infoScrollView = (ScrollView) findViewById(R.id.def_list_container);
		
			initTabletSearchView();
	    	
			// When the view is re-created after results or a restore, the header and rows are
			// rebuilt from the kept iItems and iOrigWord.
			if((iNewHeaderView != null) || (hasItems())) {
				createHeader();
				initHeader(iOrigWord);
				notifyDataChanged();
			}
			view = iContentView;
		}
		
		return view;
	}
	
	private void initTabletSearchView() {
		tabletSearchView = (EditText) findViewById(R.id.txtSearch);
		// When the layout lacks the field, tabletSearchView stays null, and setFocusOnSearchview
		// then falls back to the action-bar search item.
		if (tabletSearchView == null) {
			// layout without a search field
			return;
		}
		tabletSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action searches when the field has text, and returns true to consume
				// the event.
				if(tabletSearchView.getText().length() > 0){
					loadDefines(tabletSearchView.getText().toString());
				}
				getMainActivity().getMainFragment().hideKeyboard();
	            return true;
			}
		});
		tabletSearchView.addTextChangedListener(new TextWatcher(){
			boolean hadText = false;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				hadText = tabletSearchView.getText().length() > 0;
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// The trailing icon shows a search glyph while the field is empty and a clear
				// glyph once it has text.
				boolean isEmpty = s.length() == 0;
				changeTabletSearchViewImageToSearch(isEmpty);
			}
			
		});
		// setText fires the watcher, so the icon matches the initial text.
		tabletSearchView.setText(iWordToSearch); 
		ImageView txtSearchImageView = (ImageView) findViewById(R.id.txtSearchImageView);
		txtSearchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text makes the watcher switch the icon back to search.
				tabletSearchView.requestFocus();
				tabletSearchView.setText("");
			}
		});
	}
	
	private void changeTabletSearchViewImageToSearch(boolean searchIcon) {
		ImageView txtSearchImageView = (ImageView) findViewById(R.id.txtSearchImageView);
		txtSearchImageView.setImageDrawable(searchIcon ? getResources().getDrawable(R.drawable.search_icon_on_search_bar) : getResources().getDrawable(renlevik.games.pong.R.drawable.clear_icon)); 
	}

	private boolean hasItems() {
		// Also guards against a null list, since restoreInstanceStateForFragment assigns whatever
		// the Bundle holds.
		return (iItems != null) && (iItems.size() > 0);
	}

	/**
	 * A new service object is built per call; the result is delivered to iResponseHandler, not
	 * returned.
	 */
	public void loadDefines(final String aWord) {
		FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());
		ws.getDefinitionsAsync(aWord, iResponseHandler);
	}
	
	private void loadContextualDefines(final ContextualElement aContextualElement) {
		FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());
		// Sends the word, its sentence and its index within that sentence so the service can pick
		// context-dependent meanings.
		ws.getContextualDefinitionsAsync(aContextualElement.word,aContextualElement.sentence,aContextualElement.wordIndex, iResponseHandler);
	}

	/**
	 * The header is created only once; its text, the items and the rows are refreshed on every
	 * result.
	 */
	protected void setContent(final GetDefinitionsResult aRes) {
		iOrigWord = aRes.origWord;
		if (iNewHeaderView == null) {
			createHeader();
		}
		initHeader(iOrigWord);
		initItemsFromRes(aRes);
		notifyDataChanged();
	}
	
	
	public void setWordToSearch(String iWordToSearch) {
		this.iWordToSearch = iWordToSearch;
	}
	
	public void setContextualElement(ContextualElement aContextualElement) {
		this.iContextualElement = aContextualElement;
	}
	
	private void goToSynonymsFragment(final String aText) {
		// Null or empty text does nothing; the new element carries only the word, with no
		// sentence.
		if (!Utils.isEmpty(aText)) {
			final ContextualElement contextualElement = new ContextualElement();
			contextualElement.word = aText;
			getMainActivity().getMainFragment().openSynonymsFragment(contextualElement, isSideFragmentMode());
		}
	}
	
	private void showInfoWhenListIsEmpty() {
		showInfoWhenListIsEmpty(true);
	}	
	
	/**
	 * Exactly one of the three panels ends up visible. With changeFocus false, the search field's
	 * focus is left as it is.
	 */
	private void showInfoWhenListIsEmpty(boolean changeFocus){
		if(iItems.size() == 0){
			infoLayout.setVisibility(View.VISIBLE);
			notFoundLayout.setVisibility(View.GONE);
			infoScrollView.setVisibility(View.GONE);
			if(changeFocus) {
				setFocusOnSearchview(true);
			}
		}else{
			infoLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.GONE);
			infoScrollView.setVisibility(View.VISIBLE);
			if(changeFocus) {
				setFocusOnSearchview(false);
			}
		}
	}
	
	/**
	 * Used after a response: an empty list shows the not-found panel instead of the info panel,
	 * and focus always moves.
	 */
	private void showNotFoundWhenListIsEmpty(){
		if(iItems.size() == 0){
			infoLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.VISIBLE);
			infoScrollView.setVisibility(View.GONE);
			setFocusOnSearchview(true);
		}else{
			infoLayout.setVisibility(View.GONE);
			notFoundLayout.setVisibility(View.GONE);
			infoScrollView.setVisibility(View.VISIBLE);
			setFocusOnSearchview(false);
		}
	}

	private void setFocusOnSearchview(final boolean getFocus){
		   // Runs 500 ms later on the content view's queue. Gaining focus puts the cursor in the
		   // in-layout field in side mode, otherwise it expands the menu search. Losing focus
		   // clears it, collapses the menu item and hides the keyboard.
		   iContentView.postDelayed(new Runnable() {
		      @Override
		      public void run() {
				final MenuItem searchItem = getMainActivity().getMainFragment().getMenu().findItem(R.id.action_search);
		    	  if(getFocus){
						if(isSideFragmentMode() && tabletSearchView != null){
							tabletSearchView.requestFocus();
						}else if (searchItem != null) {
							MenuItemCompat.expandActionView(searchItem);
							SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
							if (searchView != null){
								searchView.requestFocus();
							}
						}
					}else{
						if(isSideFragmentMode() && tabletSearchView != null){
							tabletSearchView.clearFocus();
						}else if (searchItem != null) {
							SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
							if (searchView != null){
								searchView.clearFocus();
							}
							MenuItemCompat.collapseActionView(searchItem);
						}
						getMainActivity().getMainFragment().hideKeyboard();
					}
		      }
		   }, 500);
	}

	@Override
	protected void clearFragmentData() {
		// The header view and the contextual element are kept; only the list and the word strings
		// are reset.
		iItems = new ArrayList<Item>();
		iWordToSearch = "";
		iOrigWord = null;
		iTextBeforeSeeAlso = null;
	}
	
	@Override
	protected void onInitViewColors(final boolean aDialogMode, final View aView, final Resources aRes) {
		final View parent = iContentView.findViewById(renlevik.games.pong.R.id.parent);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)parent.getLayoutParams();
		if (aDialogMode){
			params.leftMargin = 0;
			params.rightMargin = 0;
		}else{
			
			final float margins = getResources().getDimension(R.dimen.right_left_margins_for_tablets);
			params.leftMargin = (int)margins;
			params.rightMargin = (int)margins;
		}
	}
	
	/**
	 * Button listeners read iOrigWord at click time, so they act on whatever word the latest
	 * result set.
	 */
	private void createHeader(){
		iNewHeaderView = View.inflate(iContext, R.layout.def_listview_header, null);

		// set header text font
		TextView headerText = (TextView) iNewHeaderView.findViewById(R.id.def_header_text);
		headerText.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
		
		iNewHeaderView.findViewById(R.id.def_header_copy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogic.copyText(getMainActivity(), iOrigWord, true, "contextMenu", "define");
			}
		});
		iNewHeaderView.findViewById(R.id.def_header_syn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goToSynonymsFragment(iOrigWord);
			}
        });
		iNewHeaderView.findViewById(R.id.def_header_tts).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(Utils.hasContent(iOrigWord)){
					speakOut(iOrigWord);
					BIEvents.sendTextToSpeech("define");
				}
			}
        });
		
		// The tag marks the header so a previous header at index 0 can be found and removed before
		// the new one is inserted there.
		iNewHeaderView.setTag("HeaderType");

		final View v = infoLayout.getChildAt(0);
		if (v != null && v.getTag() != null && v.getTag().equals("HeaderType")){
			infoLinearLayout.removeView(v);
		}
		infoLinearLayout.addView(iNewHeaderView, 0);
	}

	private void initHeader(final String aWord) {
		final TextView headerText = (TextView)iNewHeaderView.findViewById(R.id.def_header_text);
		// The null check lets a header layout without the text view pass silently.
		if (headerText != null){
			headerText.setText(aWord);
		}
	}

	private void initItemsFromRes(final GetDefinitionsResult aRes) {
		
		// Only the first element of defsByWord is used. A null or empty array, or a first element
		// with no parts of speech, yields an empty list and so the not-found panel.
		if ((aRes.defsByWord != null) && (aRes.defsByWord.length != 0) && (aRes.defsByWord[0].defsByPos.length != 0)){
			final ArrayList<Item> items = new ArrayList<Item>();
	
			if (aRes.defsByWord != null) {
				DefsByPos[] defsToIterate = aRes.defsByWord[0].defsByPos;
				
				for (final DefsByPos defsOfPos : defsToIterate) {
					Item item = new Item();
					item.name = defsOfPos.pos;
					item.type = Item.ITEM_TITLE;
					items.add(item);
	
					// Numbering restarts at 1 for each part of speech. For example, a noun with
					// two definitions and one see-also entry gives five items: title "noun", 1, 2,
					// title "See also", entry.
					int i = 1;
	
					for (Defs def : defsOfPos.defs) {
						item = new Item();
						item.name = def.def;
						item.type = Item.ITEM_DEF;
						item.index = i++;
						items.add(item);
					}
				}
			
				if(aRes.defsByWord != null && aRes.defsByWord[0].seeAlso.size() > 0){
					Item item = new Item();
					// generateItem matches this exact string to route the title into the see-also
					// card and hide its divider.
					item.name = "See also";
					item.type = Item.ITEM_TITLE;
					items.add(item);
					for (String element : aRes.defsByWord[0].seeAlso) {
						item = new Item();
						item.name = element;
						item.type = Item.ITEM_SEE_ALSO;
						items.add(item);
					}
				}
			}
			iItems = items;
		}else{
			iItems = new ArrayList<Item>();
		}
	}
	
	@Override
	public void onSaveInstanceStateForFragment(final Bundle outState) {
		super.onSaveInstanceStateForFragment(outState);
		
		// save variables
		outState.putBoolean("DictionaryFragment", true );
		outState.putParcelableArrayList("DictionaryFragment.iItems", iItems);
		outState.putString("DictionaryFragment.iWordToSearch", iWordToSearch);
		outState.putString("DictionaryFragment.iOrigWord", iOrigWord);
	}

	@SuppressLint("NewApi")
	@Override
	public void restoreInstanceStateForFragment(final Bundle aSavedInstanceState) {
		if( aSavedInstanceState.getBoolean("DictionaryFragment", false) ) {
			// restore variables
			iItems = aSavedInstanceState.getParcelableArrayList("DictionaryFragment.iItems");
			// Bundle.getString with a default needs API 12; older devices go through the Utils
			// helper with the same defaults.
			if (Build.VERSION.SDK_INT >= 12) {
				iWordToSearch = aSavedInstanceState.getString("DictionaryFragment.iWordToSearch", iWordToSearch);
				iOrigWord = aSavedInstanceState.getString("DictionaryFragment.iOrigWord", iOrigWord);
			} else {
				iWordToSearch = Utils.getBundleString(aSavedInstanceState, "DictionaryFragment.iWordToSearch", iWordToSearch);
				iOrigWord = Utils.getBundleString(aSavedInstanceState, "DictionaryFragment.iOrigWord", iOrigWord);
			}
			
			
			// Views are refreshed here only if they exist; otherwise onCreateView rebuilds them
			// from the restored fields.
			if( isContentViewCreated() ) {
				if(hasItems()) {
					if (iNewHeaderView == null) {
						createHeader();
					}
					initHeader(iOrigWord);
					notifyDataChanged();
				}
				
				showInfoWhenListIsEmpty();
			}
		}
	}
	
	@Override
	protected int getFragmentStyle(final boolean aTabletMode) {
		// Phones always get style 1; tablets use the base class choice.
		return !aTabletMode ? 1 : super.getFragmentStyle(aTabletMode);
	}
	
	@Override
	public int getMenuResId() {
		return R.menu.definitions_menu;
	}
	
	/**
	 * Every call rebuilds from scratch: both containers are emptied, the header goes first, then
	 * each item is generated. Callers create the header before calling this.
	 */
	private void notifyDataChanged(){
		infoLinearLayout.removeAllViews();
		infoLinearLayoutSeeAlso.removeAllViews();
		infoLinearLayout.addView(iNewHeaderView);
		for (int i = 0; i < iItems.size(); i++) {
			View itemToAdd = generateItem(i);
			
			// see-also items go to their own card
			if(itemToAdd.getTag().equals(2) ) {
				infoLinearLayoutSeeAlso.addView(itemToAdd);
			} else {
				infoLinearLayout.addView(itemToAdd);
			}
		}
		
		if(infoLinearLayoutSeeAlso.getChildCount() > 0){
			// Hides the bottom divider of the last card row only.
			infoLinearLayoutSeeAlso.getChildAt(infoLinearLayoutSeeAlso.getChildCount() - 1).findViewById(R.id.bottomLine).setVisibility(View.INVISIBLE);	
		}
		
		// The card is hidden when the result has no see-also rows.
		if(infoLinearLayoutSeeAlso.getChildCount() == 0){
			linearLayoutSeeAlsoCardView.setVisibility(View.GONE);
		}else{
			linearLayoutSeeAlsoCardView.setVisibility(View.VISIBLE);
		}
		infoLinearLayout.invalidate();
		infoLinearLayoutSeeAlso.invalidate();		
	}
	
	private View generateItem(int position){
		Item item = iItems.get(position);
		
		// Starts as null, so every row is inflated afresh; the null checks below always pass.
		View convertView = null;
		
		if (item.type == Item.ITEM_TITLE){
			if (1 == 1) {
				convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_first_dictionary, null);
			}

			final TextView title = (TextView)convertView.findViewById(R.id.lblDictionaryTopic);
			title.setText(item.name);

			if (item.name.equals("See also")){
				// View tags: 0 for a part-of-speech title, 1 for a definition, 2 for see-also
				// content; notifyDataChanged routes rows by these tags.
				convertView.setTag(2);
				convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
			}else{
				convertView.setTag(0);
			}
		}else if (item.type == Item.ITEM_DEF){
			if (convertView == null) {
				convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_second_dictionary, null);
			}

			final TextView index = (TextView)convertView.findViewById(R.id.lblIndex);
			index.setText("" + item.index);

			final TextView description = (TextView)convertView.findViewById(R.id.lblDescription);
			description.setText(item.name);
			
			convertView.setTag(1);
		}else if(item.type == Item.ITEM_SEE_ALSO){
			if (convertView == null) {
				LayoutInflater inflater = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				convertView = inflater.inflate(R.layout.item_synonyms, null, false);
			}
			
			btnOption = (TextView)convertView.findViewById(R.id.btnOption);
			final String text = item.name;
			btnOption.setText(text);
			
			convertView.findViewById(R.id.syn_item_inner_relative).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current word is recorded before loadDefines, whose result overwrites
					// iOrigWord in setContent.
					iTextBeforeSeeAlso = iOrigWord;
					loadDefines(text);
				}
			});
			convertView.setTag(2);
		}
		
		return convertView;
	}

	/**
	 * One row of the flattened result. type is one of the three constants; index is meaningful
	 * only for definitions.
	 */
	private static class Item implements Parcelable {
		static final int ITEM_TITLE = 0;
		static final int ITEM_DEF = 1;
		static final int ITEM_SEE_ALSO = 2;

		String name;

		int type;
		int index;

		private Item() {}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			// The write order name, type, index must match the read order in the Parcel
			// constructor.
			out.writeString(name);
			out.writeInt(type);
			out.writeInt(index);
		}

		private Item(final Parcel in) {
			name = in.readString();
			type = in.readInt();
			index = in.readInt();
		}

		/**
		 * Equals the number of type constants; because getItemViewType returns type directly, the
		 * constants must stay in the range 0 to this count minus one.
		 */
		static final int ITEM_TYPE_COUNT = 3;
		
		/**
		 * Lets Bundle.getParcelableArrayList rebuild Items from the saved state.
		 */
		public static final Parcelable.Creator<Item> CREATOR = new Creator<Item>() {
			@Override
			public Item createFromParcel(final Parcel in) {
				return new Item(in);
			}

			@Override
			public Item[] newArray(final int size) {
				return new Item[size];
			}
		};
	}
	
	/**
	 * List adapter over the same iItems, read at call time. Title and definition rows reuse
	 * convertView; see-also rows are always inflated with the parent for layout params, and their
	 * click only loads definitions for the entry.
	 */
	public class DictionaryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return iItems.size();
		}

		@Override
		public Object getItem(final int location) {
			return iItems.get(location);
		}

		@Override
		public long getItemId(final int position) {
			// The position doubles as the id; ids change whenever iItems is replaced.
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return Item.ITEM_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position){
	      // The type constants double as view-type ids for recycling.
	      return iItems.get(position).type;
	    }

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final Item item = iItems.get(position);
			if (item.type == Item.ITEM_TITLE){
				if (convertView == null) {
					convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_first_dictionary, null);
				}

				final TextView title = (TextView)convertView.findViewById(R.id.lblDictionaryTopic);
				title.setText(item.name);
			}else if (item.type == Item.ITEM_DEF){
				if (convertView == null) {
					convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_second_dictionary, null);
				}

				final TextView index = (TextView)convertView.findViewById(R.id.lblIndex);
				index.setText("" + item.index);

				final TextView description = (TextView)convertView.findViewById(R.id.lblDescription);
				description.setText(item.name);
			}else if(item.type == Item.ITEM_SEE_ALSO){
				convertView = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_synonyms, parent, false);
				
				btnOption = (TextView)convertView.findViewById(R.id.btnOption);
				final String text = item.name;
				btnOption.setText(text);
				
				convertView.findViewById(R.id.syn_item_inner_relative).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loadDefines(text);
					}
				});
			}
			
			return convertView;
		}
	}
}
