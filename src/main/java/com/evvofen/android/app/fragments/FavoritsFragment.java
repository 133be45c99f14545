/*
 * Shows the signed-in user's saved favorite texts in a list, with a search box, a per-row popup to
 * copy, share or delete, and a sign-up prompt when signed out. Lists arrive either from the
 * AppData cached favorites list or from FavoritesWS requests, and each result goes through
 * refreshList into iItems, which the inner FavoritsAdapter reads directly. showInfoWhenListIsEmpty
 * then switches between the list and the info panel. Search mode is held both in resultLayout's
 * visibility and in resultLayoutVisibility, so it can be set before the view exists. Saved state
 * round-trips items, search text, counter text and that mode through a Bundle. onCreateView must
 * have run before the methods that use infoLayout, resultLayout or lblResultCounter without null
 * checks, such as resetViewState and setSearchResultsCount.
 */
package com.evvofen.android.app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.app.AppData;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.app.object.Favorite;
import com.evvofen.android.app.ui.swip.SwipeListViewTouchListener;
import com.evvofen.android.app.ws.FavoritesWS;
import com.evvofen.android.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.android.app.ws.result.FavoriteSuccessResult;
import com.evvofen.android.app.ws.result.GetFavoritesResult;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.AppUtils;
import com.evvofen.android.internal.utils.InputMethodUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.page.R;

import java.sql.Date;

public class FavoritsFragment extends BaseFragment {

	/**
	 * The row popup now on screen, or null. createPopup does nothing while it is set, and the
	 * dismiss listener clears it, so at most one popup is open at a time.
	 */
	private PopupWindow iMorePopup;
	private FavoritsAdapter iAdapter;
	/**
	 * The array the adapter renders. It is replaced as a whole, not copied, by refreshList and by
	 * state restore.
	 */
	private Favorite[] iItems;

	/**
	 * Swipe state for the list, read and written through the accessors below; releaseEditMode
	 * clears it.
	 */
	private boolean isOnDraggedItem;

	public boolean getIsOnDraggedItem() {
		return isOnDraggedItem;
	}

	public void setIsOnDraggedItem(boolean isOnDraggedItem) {
		this.isOnDraggedItem = isOnDraggedItem;
	}

	private View resultLayout;
	private LinearLayout infoLayout;
	private LinearLayout notSignedInLayout;
	private RelativeLayout editTextLayout;
	private View shadowUnderEditext;
	private CustomList listFavorites;

	/**
	 * Copy of the search-results mode, so the mode can be set and read before resultLayout is
	 * inflated, for example right after a restore.
	 */
	private boolean resultLayoutVisibility;

	private int colorParentView = 0;
	private int colorDraggedBackground = 0;
	private int colorLblFavorits = 0;
	private int colorLblFavoritsDate = 0;

	private int viewSwipContentDrawableResId = 0;
	private int btnShareDrawableResId = 0;
	private int btnCopyDrawableResId = 0;
	private int btnRemoveImageResId = 0;

	public FavoritsFragment(MainActivity aMainActivity) {
		super(aMainActivity);
		// Nothing assigns iItems before this point, so it always starts as an empty array;
		// getCount and hasItems therefore work before any load.
		if (iItems == null) {
			iItems = new Favorite[0];
		}

		setFragmentName("Favorites");
	}

	/**
	 * Values cached by restoreInstanceStateForFragment and pushed into the counter label and
	 * search box when the views are created.
	 */
	private String lblResultCounterContent;
	private String txtSearchContent;
	private EditText txtSearch;
	private TextView lblResultCounter;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// When reuseContentView returns a view, it is returned as is and none of the setup below
		// runs again.
		View view = reuseContentView();
		if (view == null) {

			iContentView = inflater.inflate(R.layout.fragment_favorits, container, false);
			resultLayout = findViewById(R.id.resultLayout);
			infoLayout = (LinearLayout) findViewById(R.id.infoLayout);

			notSignedInLayout = (LinearLayout) findViewById(R.id.favNotSignedInLayout);

			if (notSignedInLayout != null) {
				TextView signUpLabel = (TextView) notSignedInLayout.findViewById(R.id.lblFavSignUp);

				SpannableString s = new SpannableString(getResources().getString(R.string.lbl_favorite_not_signed_up_clickable));

				// For a 20-character string the span covers indices 13 to 20, with the end
				// exclusive.
				int endIndex = s.length();

				// highlight the last 7 characters as the clickable part
				s.setSpan(new ForegroundColorSpan(getResources().getColor(renlevik.games.pong.R.color.primary_color)), endIndex - 7, endIndex, 0);

				signUpLabel.setText(s, TextView.BufferType.SPANNABLE);

				signUpLabel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The keyboard is hidden before the registration screen opens.
						getMainActivity().getMainFragment().hideKeyboard();

						AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_FAV);
					}
				});
			}

			editTextLayout = (RelativeLayout) findViewById(R.id.editTextLayout);
			shadowUnderEditext = findViewById(R.id.shadow_line);

			// Applies the saved search mode to the newly inflated resultLayout.
			setSearchResultsMode(resultLayoutVisibility);

			listFavorites = (CustomList) findViewById(R.id.favorivsList);
			listFavorites.setFavoritsFragment(this);

			// Shows the counter text saved by a restore, or null if nothing was restored.
			lblResultCounter = (TextView) resultLayout.findViewById(R.id.lblResultCounter);
			lblResultCounter.setText(lblResultCounterContent);
			
			iAdapter = new FavoritsAdapter();
			listFavorites.setAdapter(iAdapter);

			initTabletSearchView();

			// A refresh is needed only when items are already held, for example from a restore
			// before the view existed.
			if (hasItems()) {
				iAdapter.notifyDataSetChanged();
			}

			showInfoWhenListIsEmpty();

			// A saved query brings the search bar back, even if showInfoWhenListIsEmpty hid it
			// because the list is empty.
			if (Utils.hasContent(txtSearchContent)) {
				if (editTextLayout != null) {
					editTextLayout.setVisibility(View.VISIBLE);
				}

				if (shadowUnderEditext != null) {
					shadowUnderEditext.setVisibility(View.VISIBLE);
				}
			}

			view = iContentView;
		}

		return view;

	}

	/**
	 * Applies only when the layout contains txtSearch. Without it, search uses the action-bar
	 * SearchView, as duringSearch and the restore code show.
	 */
	private void initTabletSearchView() {

		txtSearch = (EditText) findViewById(R.id.txtSearch);

		if (txtSearch != null) {
			txtSearch.setOnCreateContextMenuListener(this);
			txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only non-empty text starts a search. The keyboard is hidden either way, and
					// returning true consumes the action.
					if (txtSearch.getText().length() > 0) {
						searchFavorites(txtSearch.getText().toString());
					}

					getMainActivity().getMainFragment().hideKeyboard();
					return true;
				}
			});

			txtSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					
					// An empty box shows the search icon and a non-empty one shows the clear icon.
					// Emptying the box also drops search results through resetFavorites.
					if (findViewById(R.id.txtSearchImageView) != null) {
						boolean isEmpty = s.length() == 0 ? true : false;
						changeTabletSearchViewImageToSearch(isEmpty);
					}
					
					if (s.length() == 0) {
						resetFavorites();
					}
				}

			});
			// The watcher is already attached, so restoring a null or empty query here runs
			// afterTextChanged and therefore resetFavorites.
			txtSearch.setText(txtSearchContent);

			ImageView clearBtn = (ImageView) findViewById(R.id.txtSearchImageView);

			if (clearBtn != null) {
				clearBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Emptying the text lets the watcher reset the list and swap the icon.
						txtSearch.requestFocus();
						txtSearch.setText("");
					}
				});
			}
		}
	}
	
	/**
	 * Hides the info and results panels, re-renders the cached full list if one exists, and leaves
	 * search mode. List or info visibility is not recomputed here.
	 */
	public void resetFavorites() {

		resetViewState();

		Favorite[] itemsToRender = AppData.getInstance().getCurrentFavoritesList();
		if (itemsToRender != null) {
			refreshList(itemsToRender);
		}

		setSearchResultsMode(false);
	}

	/**
	 * true selects the search icon and false the clear icon.
	 */
	private void changeTabletSearchViewImageToSearch(boolean isSearch) {
		ImageView img = (ImageView) findViewById(R.id.txtSearchImageView);
		img.setImageDrawable(isSearch ? getResources().getDrawable(R.drawable.search_icon_on_search_bar) : getResources().getDrawable(renlevik.games.pong.R.drawable.clear_icon));
	}

	private boolean hasItems() {
		return iItems.length > 0;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On tablets a signed-out user gets the cache cleared and the sign-up layout. A signed-in
		// user gets the cached list, or a fresh load when nothing is cached.
		if (isOnTabletMode()) {

			if (!Pref.getPref().isUserSignedIn()) {
				AppData.getInstance().setCurrentFavoritesList(null);

				showSignUpLayout(true);
			} else {
				// then user signed in
				showSignUpLayout(false);

				Favorite[] itemsToRender = AppData.getInstance().getCurrentFavoritesList();
				if (itemsToRender == null) {
					loadFavorites();
				} else {
					refreshList(itemsToRender);
				}
			}
		} else if (!duringSearch()) {

			// After the cache is cleared for a signed-out user, loadFavorites below makes no
			// request, so iItems keeps its current contents.
			if (!Pref.getPref().isUserSignedIn()) {
				AppData.getInstance().setCurrentFavoritesList(null);
			}

			Favorite[] itemsToRender = AppData.getInstance().getCurrentFavoritesList();
			if (itemsToRender == null) {
				loadFavorites();
			} else {
				refreshList(itemsToRender);
				showInfoWhenListIsEmpty();
			}
		}
	}

	/**
	 * true hides the list, info panel and search bar behind the sign-up layout. false hands
	 * visibility to showInfoWhenListIsEmpty. infoLayout and listFavorites are used without null
	 * checks, so the view must exist.
	 */
	private void showSignUpLayout(boolean isShowSignUp) {

		if (isShowSignUp) {

			if (notSignedInLayout != null) {
				notSignedInLayout.setVisibility(View.VISIBLE);
			}
			infoLayout.setVisibility(View.GONE);
			listFavorites.setVisibility(View.GONE);

			if (editTextLayout != null) {
				editTextLayout.setVisibility(View.GONE);
			}

			if (shadowUnderEditext != null) {
				shadowUnderEditext.setVisibility(View.GONE);
			}
		} else {

			if (notSignedInLayout != null) {
				notSignedInLayout.setVisibility(View.GONE);
			}
			showInfoWhenListIsEmpty();
		}
	}

	public void loadFavorites() {
		loadFavorites(false);
	}

	/**
	 * Requests favorites only when signed in, passing 0 and 100 to getFavoritesAsync.
	 * notShowLoader suppresses only the spinner at load start; it is still hidden when loading
	 * ends.
	 */
	private void loadFavorites(final boolean notShowLoader) {
		if (Pref.getPref().isUserSignedIn()) {
			FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());

			ws.getFavoritesAsync(0, 100, new GingerWSCallbackWithErrorNotifications(iContext) {

				@Override
				public void onSuccess(Object aResponse) {

					// Responses that arrive after the fragment is detached are dropped.
					if (isAdded()) {
						GetFavoritesResult res = (GetFavoritesResult) aResponse;
						if (res.success) {

							// The result is cached before rendering, so onResume and
							// resetFavorites can later reuse it without a request.
							AppData.getInstance().setCurrentFavoritesList(res.favorites);
							refreshList(res.favorites);

							showInfoWhenListIsEmpty();

						} else {
							ToastCentered.makeText(iContext, iContext.getString(R.string.load_favorites_failure), Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {

					super.onFailure(e);
				}

				@Override
				public void onLoad(boolean aIsLoading) {

					if (aIsLoading) {
						if (!notShowLoader)
							showLoadingDialog();
					} else {
						hideLoadingDialog();
					}
				}

				@Override
				public void onCancelled() {
				}
			});
		}
	}

	public Favorite[] getFavorites() {
		return iItems;
	}

	public FavoritsAdapter getFavoritsAdapter() {
		return iAdapter;
	}

	/**
	 * Stores the reference and redraws only if the adapter exists. Before onCreateView, items
	 * simply wait in iItems.
	 */
	protected void refreshList(Favorite[] aItems) {
		iItems = aItems;
		if (iAdapter != null) {
			iAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One SwipeListViewTouchListener handles both touches and scrolling, through its scroll
	 * listener.
	 */
	private void turnOnDragging() {
		if (iAdapter != null) {
			SwipeListViewTouchListener touchListener = new SwipeListViewTouchListener(listFavorites, iAdapter, this);

			listFavorites.setOnTouchListener(touchListener);
			listFavorites.setOnScrollListener(touchListener.makeScrollListener());
		}
	}

	@Override
	public void onFavoritesListUpdated() {

		super.onFavoritesListUpdated();
		// Re-renders from the AppData cache only while attached, then fixes list or info
		// visibility.
		if (isAdded()) {
			refreshList(AppData.getInstance().getCurrentFavoritesList());
			showInfoWhenListIsEmpty();
		}
	}

	public void searchFavorites(String aKeywords) {
		FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());
		// Keywords are trimmed and the same 100 is passed as a limit argument. Results are not
		// written to AppData, so resetFavorites can still restore the full cached list.
		ws.searchFavoritesAsync(aKeywords.trim(), 100, new GingerWSCallbackWithErrorNotifications(iContext) {

			@Override
			public void onSuccess(Object aResponse) {

				if (isAdded()) {
					GetFavoritesResult res = (GetFavoritesResult) aResponse;
					// Both panels are hidden first; the branches below show the one that fits.
					resetViewState();

					if (res.success) {
						refreshList(res.favorites);

						// No matches shows the info panel and search bar with no result header.
						// For example, 3 matches turn on the result header and set the counter to
						// "3".
						if (res.favorites.length == 0) {
							notFoundFavResultOnSearchLayout();
						} else {
							setSearchResultsMode(true);
							setSearchResultsCount(res.favorites.length);
						}
					} else {
						ToastCentered.makeText(iContext, iContext.getString(R.string.load_favorites_failure), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {

				super.onFailure(e);
			}

			@Override
			public void onLoad(boolean aIsLoading) {
				if (aIsLoading) {
					showLoadingDialog();
				} else {
					hideLoadingDialog();
				}
			}

			@Override
			public void onCancelled() {
			}
		});
	}

	/**
	 * Deletes the favorite with this id. On success AppLogic is asked to fetch favorites for this
	 * fragment, and swipe state is cleared without a redraw.
	 */
	private void onRemoveClicked(final String aId) {

		FavoritesWS ws = new FavoritesWS(iContext, iMainActivity.getGingerSettings());
		ws.removeFavoriteAsync(aId, new GingerWSCallbackWithErrorNotifications(iContext) {

			@Override
			public void onSuccess(Object aResponse) {
				FavoriteSuccessResult res = (FavoriteSuccessResult) aResponse;
				if (res.success) {

					// releaseEditMode(false) skips the redraw here; the requested favorites reload
					// provides the new list.
					AppLogic.getInstance().requestFavorites(FavoritsFragment.this);
					releaseEditMode(false);

					// clear the current favorite id if it is the removed one
					if (aId.equals(AppData.getInstance().getCurrentFavoriteId())) {
						AppData.getInstance().setCurrentFavoriteId("");
					}
				} else {
					ToastCentered.makeText(iContext, iContext.getString(R.string.remove_to_favorite_failure), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onLoad(boolean aIsLoading) {
				// The loader is hidden only on failure or cancel in this callback. onLoad(false)
				// leaves it as is.
				if (aIsLoading) {
					showLoadingDialog();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				super.onFailure(e);
				hideLoadingDialog();
			}

			@Override
			public void onCancelled() {
				hideLoadingDialog();
			}
		});
	}

	/**
	 * Reads the tablet search box when present, otherwise the query of the action-bar SearchView.
	 * Returns false when there is no menu or no search item.
	 */
	private boolean duringSearch() {

		if (txtSearch != null) {
			return txtSearch.getText().length() > 0;
		} else {
			Menu menu = getMainActivity().getMainFragment().getMenu();
			if (menu != null) {
				MenuItem search = menu.findItem(R.id.action_search);

				if (search != null) {
					SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);

					return searchView.getQuery().length() > 0;
				}
			}
		}
		return false;
	}

	/**
	 * Clears every item's second-layout flag, so getView draws each row in its normal layout. Pass
	 * false when a reload will redraw anyway.
	 */
	public void releaseEditMode(boolean shouldRenderList) {

		for (int i = 0; i < getFavorites().length; i++) {
			Favorite data = getFavorites()[i];
			data.setIsOnSecondLayout(false);
		}

		setIsOnDraggedItem(false);

		if (shouldRenderList) {
			getFavoritsAdapter().notifyDataSetChanged();
		}
	}


	/**
	 * The list shows when there are items or search mode is on, so an empty search result does not
	 * fall back to the info panel. The sign-up layout is hidden in both branches, and nothing
	 * changes until infoLayout and listFavorites exist.
	 */
	private void showInfoWhenListIsEmpty() {

		if (hasItems() || inSearchResultsMode()) {

			if (infoLayout != null && listFavorites != null) {
				infoLayout.setVisibility(View.GONE);
				listFavorites.setVisibility(View.VISIBLE);

				if (editTextLayout != null) {
					editTextLayout.setVisibility(View.VISIBLE);
				}

				if (shadowUnderEditext != null) {
					shadowUnderEditext.setVisibility(View.VISIBLE);
				}

				if (notSignedInLayout != null) {
					notSignedInLayout.setVisibility(View.GONE);
				}
			}
		} else {

			if (infoLayout != null && listFavorites != null) {
				infoLayout.setVisibility(View.VISIBLE);
				listFavorites.setVisibility(View.GONE);

				if (editTextLayout != null) {
					editTextLayout.setVisibility(View.GONE);
				}

				if (shadowUnderEditext != null) {
					shadowUnderEditext.setVisibility(View.GONE);
				}

				if (notSignedInLayout != null) {
					notSignedInLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Reads the outer iItems on every call, so a new array from refreshList is picked up at the
	 * next notifyDataSetChanged. The item id is simply the position.
	 */
	public class FavoritsAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return iItems.length;
		}

		@Override
		public Object getItem(int position) {
			return iItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			long timeNow = System.currentTimeMillis();
			final Favorite data = iItems[position];

			// Rows in the normal state always get a freshly inflated view, ignoring convertView.
			// Rows flagged for the second layout keep the given convertView and only rebind the
			// content click below.
			if (!data.getIsOnSecondLayout()) {
				LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.item_favorits, null);
				TextView lblFavorivs = (TextView) convertView.findViewById(R.id.lblFavorivs);
				TextView lblFavorivsDate = (TextView) convertView.findViewById(R.id.lblFavorivsDate);

				lblFavorivs.setText(data.getText());
				lblFavorivs.setTextColor(colorLblFavorits);

				// A favorite whose "MMM dd" text matches today's shows the today label; for
				// example Mar 05 against Mar 05 gives today, and otherwise the date text is shown.
				String dateRecived = DateFormat.format("MMM dd", new Date(data.getCreatedAt())).toString();
				String dateTimeNow = DateFormat.format("MMM dd", new Date(timeNow)).toString();

				DateFormat.format("kk:mm", new Date(data.getCreatedAt())).toString();

				lblFavorivsDate.setTextColor(colorLblFavoritsDate);
				// getString needs an attached fragment, so the date label stays empty when
				// detached.
				if (isAdded()) {
					if (dateRecived.equals(dateTimeNow)) {
						
						lblFavorivsDate.setText(getString(R.string.today));
						
					} else {
						lblFavorivsDate.setText(dateRecived);
					}
				}

				convertView.findViewById(R.id.favoritesMoreButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						createPopup(position);
					}
				});
			}
			convertView.findViewById(R.id.viewSwipContent).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a row makes its text the current text and id and marks the transfer.
					// In hub result mode with the default input method it copies the text; on
					// tablets it loads the text into the editor; otherwise it opens the editor.
					AppData.getInstance().setCurrentText(data.getText());
					AppData.getInstance().setCurrentFavoriteId(data.getId());
					AppData.getInstance().setIsTransferredFromFavorites(true);

					if (iMainActivity.getMainFragment().isInHubResultMode() && InputMethodUtils.isDefault(iContext)) {
						releaseEditMode(true);
						AppLogic.copyText(getMainActivity(), data.getText(), true, "FavoritesMenu", "Favorites");

					} else if (isOnTabletMode()) {
						iMainActivity.getMainFragment().getEditorFragment().setTxtEditorTextFromFav();

					} else
						iMainActivity.getMainFragment().openEditorFragment();

				}
			});
			return convertView;

		}

	}

	@Override
	protected void clearFragmentData() {

		// Clearing the visible text also runs the watcher, which resets the list and leaves search
		// mode.
		this.txtSearchContent = null;

		if (this.txtSearch != null) {
			this.txtSearch.setText("");
		}
	}

	// ---------------- layout functions ------------------------

	@Override
	protected void onInitViewColors(boolean isDialogMode, View aView, Resources aRes) {
		// Both modes load the same two colors. Dialog mode removes the side margins, and other
		// modes use the tablet margin dimension, changing the layout params in place.
		View parentViewer = iContentView.findViewById(renlevik.games.pong.R.id.parent);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parentViewer.getLayoutParams();

		if (isDialogMode) {

			colorLblFavorits = aRes.getColor(R.color.lbl_text_color);
			colorLblFavoritsDate = aRes.getColor(R.color.favorivs_lbl_date_color);

			params.leftMargin = 0;
			params.rightMargin = 0;

		} else {

			colorLblFavorits = aRes.getColor(R.color.lbl_text_color);
			colorLblFavoritsDate = aRes.getColor(R.color.favorivs_lbl_date_color);

			float dimen = getResources().getDimension(R.dimen.right_left_margins_for_tablets);
			params.leftMargin = (int) dimen;
			params.rightMargin = (int) dimen;
		}		
	}

	private boolean inSearchResultsMode() {
		// Once resultLayout exists its visibility decides, and before that the saved flag does.
		return (resultLayout != null ? resultLayout.getVisibility() == View.VISIBLE : resultLayoutVisibility); 
	}
	
	private void setSearchResultsMode(boolean aVisiable) {
		resultLayoutVisibility = aVisiable;
		if (resultLayout != null) {
			resultLayout.setVisibility( aVisiable ? View.VISIBLE : View.GONE);
		}
	}

	protected void setSearchResultsCount(int aCount) {
		// Needs lblResultCounter, so it only works after onCreateView.
		lblResultCounter.setText(String.valueOf(aCount));
	}

	// ------------ Navigation Save state ----------------------

	@Override
	public void onSaveInstanceStateForFragment(Bundle outState) {
		super.onSaveInstanceStateForFragment(outState);

		// The marker key lets restore tell whether this fragment wrote any state. Live views are
		// preferred over the cached strings when they exist.
		outState.putBoolean("FavoritsFragment", true);
		outState.putParcelableArray("FavoritsFragment.iItems", iItems);
		outState.putString("FavoritsFragment.txtSearch.text", txtSearch != null ? txtSearch.getText().toString() : txtSearchContent);
		outState.putBoolean("FavoritsFragment.inSearchResultsMode", inSearchResultsMode());
		outState.putString("FavoritsFragment.lblResultCounter.text", lblResultCounter != null ? lblResultCounter.getText().toString() : lblResultCounterContent);
	}

	@Override
	public void restoreInstanceStateForFragment(Bundle savedInstanceState) {
		// Without the marker nothing is restored. Otherwise the values are cached, and they are
		// pushed into live views only if the content view already exists; if not, onCreateView
		// applies them later.
		boolean stateSaved = savedInstanceState.getBoolean("FavoritsFragment", false);

		if (stateSaved) {
			iItems = (Favorite[]) savedInstanceState.getParcelableArray("FavoritsFragment.iItems");
			txtSearchContent = savedInstanceState.getString("FavoritsFragment.txtSearch.text");
			lblResultCounterContent = savedInstanceState.getString("FavoritsFragment.lblResultCounter.text");

			setSearchResultsMode(savedInstanceState.getBoolean("FavoritsFragment.inSearchResultsMode", false));

			if (isContentViewCreated()) {

				if (txtSearch != null) {
					txtSearch.setText(txtSearchContent);
				} else {
					// Without txtSearch the query goes to the action-bar SearchView, where false
					// sets the text without submitting it.
					Menu menu = getMainActivity().getMainFragment().getMenu();
					MenuItem search = menu.findItem(R.id.action_search);

					if (search != null) {

						SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
						if (searchView != null) {
							searchView.setQuery(txtSearchContent, false);
						}
					}
				}

				lblResultCounter.setText(lblResultCounterContent);
				iAdapter.notifyDataSetChanged();

				showInfoWhenListIsEmpty();
			}
		}
	}

	
	// ----------------- Layout functions

	private void notFoundFavResultOnSearchLayout() {
		// Sets resultLayout visibility directly, leaving resultLayoutVisibility unchanged, so
		// inSearchResultsMode reads false while the view exists.
		infoLayout.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.GONE);
		
		if (editTextLayout != null) {
			editTextLayout.setVisibility(View.VISIBLE);
		}

		if (shadowUnderEditext != null) {
			shadowUnderEditext.setVisibility(View.VISIBLE);
		}
	}

	private void resetViewState() {

		// Like notFoundFavResultOnSearchLayout, this changes visibility only and leaves the saved
		// mode flag as it was.
		infoLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
	}

	
	// ----------------- Swipe to refresh (Pull)

	private void setSwipeToRefresh() {

	}

	@Override
	protected int getFragmentStyle(boolean isTabletMode) {
		// Outside tablet mode the style is always 1; tablets use the base class value.
		return isTabletMode ? super.getFragmentStyle(isTabletMode) : 1;
	}

	// ------------------- Favorites popup ------------------------------------//

	private void createPopup(int aIndex) {
		// Taps are ignored while a popup is already open. The popup is built around the favorite
		// at aIndex.
		if (iMorePopup == null) {
			final Favorite data = iItems[aIndex];
			final PopupWindow pw = new PopupWindow(iContext.getApplicationContext());

			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.setTouchable(true);
			pw.setFocusable(true);
			pw.setOutsideTouchable(false);
			pw.setAnimationStyle(android.R.style.Animation_Dialog);

			pw.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					// Only touches outside the popup are consumed, and they dismiss it; all other
					// touches pass through.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						pw.dismiss();
						result = true;
					}
					return result;
				}
			});

			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Clearing the reference lets the next more-button tap open a new popup.
					iMorePopup = null;
				}
			});

			int w = LinearLayout.LayoutParams.WRAP_CONTENT;
			int h = LinearLayout.LayoutParams.WRAP_CONTENT;

			pw.setWidth(w);
			pw.setHeight(h);
			FrameLayout layout = new FrameLayout(iContext);

			LayoutInflater iLayoutInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The popup layout is inflated into the FrameLayout that becomes the content.
			// Unspecified measure specs give its natural size for the positioning below.
			View view = iLayoutInflater.inflate(R.layout.favorites_more_popup, layout);

			int wSpec = View.MeasureSpec.UNSPECIFIED;
			int hSpec = View.MeasureSpec.UNSPECIFIED;
			view.measure(wSpec, hSpec);

			RelativeLayout btnCopy = (RelativeLayout) view.findViewById(R.id.fav_more_copy);
			btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseEditMode(true);

					AppLogic.copyText(getMainActivity(), data.getText(), true, "FavoritesMenu", "Favorites");

					pw.dismiss();
				}
			});

			RelativeLayout btnDelete = (RelativeLayout) view.findViewById(R.id.fav_more_delete);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRemoveClicked(data.getId());

					pw.dismiss();
				}
			});

			RelativeLayout btnShare = (RelativeLayout) view.findViewById(R.id.fav_more_share);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseEditMode(true);

					AppLogic.shareText(iContext, data.getText(), "AppTextExport");
					pw.dismiss();
				}
			});

			pw.setContentView(layout);

			// Returns the visible row, or a newly built one when the row is scrolled off screen.
			View anchorView = getViewByPosition(aIndex, listFavorites);

			layout.measure(wSpec, hSpec);

			int[] loc = new int[2];
			anchorView.findViewById(R.id.favoritesMoreButton).getLocationOnScreen(loc);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) anchorView.findViewById(R.id.favoritesMoreButton).getLayoutParams();

			int moreBtnLeftMargin = lp.leftMargin;
			int moreBtnTopMargin = lp.topMargin;

			// Right-aligns the popup with the more button, shifted by its left margin. For
			// example, a button at 600 with width 48 and margin 8 and a popup 300 wide gives 600 -
			// 300 + 48 + 8 = 356.
			int x = loc[0] - layout.getMeasuredWidth() + anchorView.findViewById(R.id.favoritesMoreButton).getWidth() + moreBtnLeftMargin;
			int y = loc[1] - moreBtnTopMargin;

			// keep the popup inside the screen bottom
			int scrHeight = ViewUtils.getScreenHeight(false, getActivity());
			if (scrHeight < y + layout.getMeasuredHeight()) {
				// Example: screen height 1920, y 1800 and popup height 300 give diff 180, so y
				// becomes 1620.
				int diff = y + layout.getMeasuredHeight() - scrHeight;
				y -= diff;
			}

			Utils.fixPopupsDefaultProperties(pw);

			pw.showAtLocation(listFavorites, Gravity.NO_GRAVITY, x, y);

			iMorePopup = pw;
		}
	}

	public View getViewByPosition(int pos, ListView listView) {
		// Positions outside the visible range are rendered fresh through the adapter, with no
		// recycled view. Visible ones map to a child index that includes header views; with the
		// first visible position 10, pos 12 and 1 header, that index is 3.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = listView.getHeaderViewsCount() + pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	public int getMenuResId() {
		return R.menu.favorites_menu;
	}

}
