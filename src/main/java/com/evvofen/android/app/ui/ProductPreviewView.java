/*
 * Builds a full-screen store preview for one product and lays it over the activity's decor view.
 * The preview holds a swipeable pager of product images, a title, one action group chosen from the
 * product's store status, and a share button. setProduct fills the pager with either the product
 * itself or the products it contains, sizes the pager in setGalleryStyle and refreshes the buttons
 * in update. show attaches the view and hide detaches it, optionally zooming between the tapped
 * source view and the current page. Store status callbacks either refresh the buttons at once or
 * set a flag that callUpdateIfNeeded consumes later.
 */
package com.evvofen.android.app.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.activities.GingerStoreActivity;
import com.evvofen.android.app.fragments.GingerStoreFragment;
import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.lib.ui.SingleLineTextView;
import com.evvofen.android.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.android.internal.soda.SodaEvents;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.DataLoader;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Acts as a store product status listener and as the page listener of its own pager, which the
 * constructor sets.
 */
public class ProductPreviewView
    implements GingerStoreManager.OnProductStatusChangedListener
    		,ViewPager.OnPageChangeListener
{

    private static final boolean DBG = false;

    /**
     * Fresco delivers the decoded share image on this single worker thread, so share callbacks run
     * one at a time and off the UI thread; being static, every preview instance shares it.
     */
    private static final Executor SHARE_EXECUTOR = Executors.newSingleThreadExecutor();

    private final String TAG = ProductPreviewView.class.getSimpleName();

    Context iContext;
    private View iView;

    private TextView lblDescription;
    private SingleLineTextView lblThemeName;

    private TextView btnFree;
    private TextView btnBuy;

    private TextView btnShare;
    private TextView btnDownload;
    private View btnDownloadLayout;
    private ProgressBar progressLine;
    private RelativeLayout progressLineLayout;
    
    private TextView btnPurchased;
    private View btnPurchaseLayout;

    private View btnShareLayout;
    private TextView btnShareProduct;
    private View btnShareProductLayout;
    
    private View btnShowAsPack;
    
    private TextViewPrice lblPriceWithStrikeThru;
    
    private LinearLayout indicatorsLayout;

    /**
     * Supplies the activity window used for sizing and the click listeners attached to the action
     * buttons.
     */
    private GingerStoreFragment iStoreFragment;

    private int iColorPurcahsedText;

    private int iColorDescriptionText;

    /**
     * Last bitmap loaded for sharing; it is recycled and set to null when replaced by the share
     * listener or when releaseLoadedBitmaps runs.
     */
    Bitmap iLoadedSharedBitmap;
    private ViewPager iViewPager;
    private DataLoader iImageLoader;
    private ImagesPagerAdapter iPagerAdapter;
    StoreProductEx iProduct;
    /**
     * Decoded drawables keyed by image URL; releaseLoadedBitmaps recycles and clears them, and the
     * share listener falls back to them when a download fails.
     */
    HashMap<String, BitmapDrawable> iLoadedBitmaps = new HashMap<String, BitmapDrawable>();
    /**
     * Products shown as pager pages, in page order; the adapter's count is its size, so
     * notifyDataSetChanged must follow every replacement of this list.
     */
    private ArrayList<StoreProductEx> iProductsInsideViewPager = new ArrayList<StoreProductEx>();
    /**
     * Holds the products from the previous setProduct call; getItemPosition removes a matching
     * page tag from this set and reports that page as gone.
     */
    private HashSet<StoreProductEx> iItemTagsToRender = new HashSet<StoreProductEx>();
    /**
     * Page to open after switching from a theme to its pack; setProduct consumes it and resets it
     * to null.
     */
    private StoreProductEx iDefaultProductToShowInPack = null;
    private ArrayList<ImageView> iImageViews = new ArrayList<ImageView>();
    /**
     * One-shot flag set by the show-as-pack button; the next getItemPosition call clears it and
     * reports that page as POSITION_NONE.
     */
    private boolean iRenderTheFirstItem;
    /**
     * Maps a badge type to a drawable resource; a type with no entry gets no badge.
     */
    private HashMap<Integer, Integer> iBadgesDrawableIds = new HashMap<Integer, Integer>();
    /**
     * Live page views by position, filled in instantiateItem and emptied in destroyItem; hide uses
     * the entry for the current page as the zoom-out source.
     */
    private HashMap<Integer, View> iCurrentItems = new HashMap<Integer, View>();
    /**
     * iUseZoomAnimation decides how hide removes the view. iDoShowAnim is cleared by the first
     * page built after show, so only that page zooms in.
     */
    private boolean iUseZoomAnimation   = false;
    private View iViewFrom;
    private boolean iDoShowAnim;
    /**
     * Duration in milliseconds for both zoom animations and for the mask scale that runs with
     * them.
     */
    private int ZOOM_ANIMATION_SPEED;
    /**
     * viewWidth, iImageWidth and iImageHeight are set by setGalleryStyle and read when pages are
     * built, so setGalleryStyle must run before the adapter instantiates pages.
     */
    private int viewWidth;
    private int iImageWidth;
    private int iImageHeight;
    private Drawable iPlaceHolderForPack;
    /**
     * Set when a status change arrives while the preview is hidden or has no product;
     * callUpdateIfNeeded consumes it.
     */
    private boolean needToUpdatePreviewView;
    /**
     * A single shared view for the selected dot, moved between slots of indicatorsLayout as the
     * pager scrolls.
     */
    private ImageView imageIndicatorSelected;
    private boolean isTabletLand;

    /**
     * The fragment must already be attached to an activity, because getStatusBarHeight reads its
     * window. The layout is inflated with no parent, which the lint suppression covers.
     */
    @SuppressLint("InflateParams")
    public ProductPreviewView(Context aContext, LayoutInflater aInflater, GingerStoreFragment storeFragment) {
        iContext = aContext;
        iStoreFragment = storeFragment;
        
        isTabletLand = AppLogic.isOnTabletMode(iContext);
        
        // Badge types 1 to 4 each get a drawable; instantiateItem looks up item.badgeType in this
        // map.
        iBadgesDrawableIds.put(1, R.drawable.product_badge_new);
        iBadgesDrawableIds.put(4, R.drawable.product_badge_free);
        iBadgesDrawableIds.put(3, R.drawable.product_badge_reward);
        iBadgesDrawableIds.put(2, R.drawable.product_badge_sale);
    	
        // Large tablets zoom in 100 ms and all other devices in 300 ms.
        ZOOM_ANIMATION_SPEED = Utils.isTabletLarge(aContext)? 100 : 300;
        
        iView = aInflater.inflate(R.layout.product_store_preview_item, null);
        // The root and the parent layout are clickable, so taps on empty areas of the overlay are
        // consumed by it instead of reaching the store views underneath.
        iView.setClickable(true);
        iView.findViewById(R.id.parent).setClickable(true);
        
        // The top padding equals the top of the window's visible frame, which keeps the content
        // below the status bar.
        iView.setPadding(0,getStatusBarHeight(),0,0);

        iColorPurcahsedText = iContext.getResources().getColor(R.color.purchsed_text_color);
        iColorDescriptionText = iContext.getResources().getColor(R.color.description_text_color);

        indicatorsLayout = (LinearLayout) iView.findViewById(R.id.indicatorsLayout);

        lblDescription = (TextView)iView.findViewById(R.id.lblDescription);
        lblThemeName = (SingleLineTextView)iView.findViewById(R.id.lblThemeName);
        lblThemeName.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
        btnFree = (TextView)iView.findViewById(R.id.btnFree);
        btnBuy = (TextView)iView.findViewById(R.id.btnBuy);
        btnShare = (TextView)iView.findViewById(R.id.btnShare);
        
        btnShowAsPack = iView.findViewById(R.id.btnShowAsPack);
        btnDownload = (TextView)iView.findViewById(R.id.btnDownload);
        btnDownloadLayout =iView.findViewById(R.id.btnDownloadLayout);
        progressLine = (ProgressBar) iView.findViewById(R.id.gingerStoreDownloadProductIndicator);
        progressLineLayout = (RelativeLayout) iView.findViewById(R.id.progressLineLayout);
        
        btnPurchased = (TextView)iView.findViewById(R.id.btnPurchased);
        btnPurchaseLayout = iView.findViewById(R.id.btnPurchaseLayout);
        
        btnShareLayout = iView.findViewById(R.id.btnShareLayout);
        btnShareProduct = (TextView)iView.findViewById(R.id.btnShareProduct);
        btnShareProductLayout = iView.findViewById(R.id.btnShareProductLayout);
        
        
        // The price label is set to draw a strike-through line in the configured color and width;
        // it is filled only for products that unlock by sharing.
        lblPriceWithStrikeThru = (TextViewPrice) btnShareLayout.findViewById(R.id.lblPriceWithStrikeThru);
    	lblPriceWithStrikeThru.setDiscountStrikeThruVisibile(true);
    	lblPriceWithStrikeThru.setDiscountStrikeThruColor(iContext.getResources().getColor(R.color.lbl_price_with_discount_strike_thru_color));
    	lblPriceWithStrikeThru.setDiscountStrikeThruWidth(iContext.getResources().getDimension(R.dimen.discount_strike_thru_width));
        
         
        // The pager reports scrolls to this object so the selected dot follows, and its adapter
        // reads iProductsInsideViewPager.
        iViewPager = (ViewPager) iView.findViewById(R.id.pager);
        iViewPager.setOnPageChangeListener(this);
        iPagerAdapter = new ImagesPagerAdapter();
        iViewPager.setAdapter(iPagerAdapter);

        // The depth transition is used on phones only; tablets keep the default slide.
        if(Utils.isPhone(iContext))
        	iViewPager.setPageTransformer(true, new DepthPageTransformer());

        iImageLoader = new DataLoader(iContext, 1) ;

        iView.findViewById(R.id.btnClosePreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aV) {
                hide();
            }
        });
        
        // If decoding the placeholder runs out of memory, a solid color drawable is used instead.
        try {
        	iPlaceHolderForPack = iContext.getResources().getDrawable(R.drawable.theme_placeholder);
        } catch(OutOfMemoryError e) {
        	iPlaceHolderForPack = new ColorDrawable(0xff1f1f1f);
		}
        needToUpdatePreviewView = false;
        
        // Switches from a theme to the first pack that contains it. The preview animates out, the
        // pack is loaded on the next frame with the current page's theme as the default page, and
        // the preview animates back in.
        btnShowAsPack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aV) {
				// Makes the next getItemPosition call report a page as POSITION_NONE, so the pager
				// rebuilds after the product swap.
				iRenderTheFirstItem = true;
				BIEvents.sendOpenPackPreviewFromTheme(iProduct.productId, iProduct.packsContainingThis[0]);
				final View parent = iView.findViewById(R.id.parntExceptClose);
				Animation animation = AnimationUtils.loadAnimation(iContext, R.anim.store_preview_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation aAnimation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation aAnimation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation aAnimation) {
						// If no pack product is found under that name, the in animation still
						// replays, but the preview keeps its current product.
						if(iProduct.packsContainingThis!= null && iProduct.packsContainingThis[0] != null)
						{
							final String PackName = iProduct.packsContainingThis[0];
							final StoreProductEx packProduct = GingerStoreManager.getInstance(iContext).getProductIfExist(PackName);
							if(packProduct != null)
							{
								// Remembers the theme on the current page; setProduct opens the
								// pack on that theme if the pack contains it.
								int index = iViewPager.getCurrentItem();
								if(index > -1 && index < iProductsInsideViewPager.size())
								{
									iDefaultProductToShowInPack = iProductsInsideViewPager.get(index);
								}
								// Posting runs setProduct after the animation callback has
								// returned, not inside it.
								iView.post(new Runnable() {
									
			    					@Override
			    					public void run() {	
			    						setProduct(packProduct);
			    					}
			    				});	
							}
						}
						
						iView.findViewById(R.id.parntExceptClose).startAnimation(AnimationUtils.loadAnimation(iContext, R.anim.store_preview_in));
					}
				});
				parent.startAnimation(animation);
			}
		});
        
        btnShareProduct.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	 
            	// Fetches the full product image through the Fresco pipeline. The subscriber runs
            	// on a shared single-thread executor, so the sharing and usage counters run off the
            	// UI thread. Nothing happens if the fetch fails.
            	ImageRequest lImageRequest = ImageRequestBuilder
                         .newBuilderWithSource(Uri.parse(iProduct.productImageUrl))
                         .build();
                 DataSource<CloseableReference<CloseableImage>> dataSource =
                         Fresco.getImagePipeline().fetchDecodedImage(lImageRequest, null);
                 BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {
                     @Override
                     public void onNewResultImpl(Bitmap bitmap) {
                         // iProduct is read when the bitmap arrives, so if setProduct ran in the
                         // meantime, the newer product is the one shared and counted.
                         shareProduct(iProduct , bitmap);

                         // Packs and themes feed separate usage counters, each labelled with the
                         // short id; only themes also send a share event.
                         if(iProduct.isPack())
                         {
                             AppController.getInstance().getUserUsageData().onSharePack.setEventLabel(ThemeProvider.getShortId(iProduct.productId));
                             AppController.getInstance().getUserUsageData().onSharePack.append(1.0f);
                         }
                         else {
                             AppController.getInstance().getUserUsageData().onShareTheme.setEventLabel(ThemeProvider.getShortId(iProduct.productId));
                             AppController.getInstance().getUserUsageData().onShareTheme.append(1.0f);

                             SodaEvents.sendShareThemeEvent(iProduct.productId, iProduct.productTitle);
                         }
                     }

                     @Override
                     public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                     }
                 } ;
                 dataSource.subscribe(dataSubscriber, SHARE_EXECUTOR);
            	
            }
        });
        
        // Created once and reused by setIndicatorLayout and onPageScrolled, which both insert and
        // remove this same view.
        imageIndicatorSelected = new ImageView(iContext);
		LinearLayout.LayoutParams selectedNavParamas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		selectedNavParamas.gravity = Gravity.CENTER;
		selectedNavParamas.leftMargin  = 5;
		selectedNavParamas.rightMargin = 5;
		imageIndicatorSelected.setLayoutParams(selectedNavParamas);
		imageIndicatorSelected.setImageDrawable(iContext.getResources().getDrawable(R.drawable.slide_indicator_selected));
    }

    /**
     * A product of type kb_theme goes to shareTheme along with its hidden-reward flag. Any other
     * product is shared as a pack only if it has both a title and an id; otherwise nothing
     * happens. In both calls the boolean argument is true when statusInStore is 5.
     */
    final void shareProduct(StoreProductEx product, Bitmap preview)
    {
        if (product.productType != null && product.productType.equals("kb_theme")) {
            AppLogic.shareTheme(iContext, product.productTitle, product.productShortId, null, preview,"ThemePreview",product.statusInStore == 5, null, product.isHiddenReward());
        } else if (product.productTitle != null && product.productId != null) {
            AppLogic.shareThemePack(iContext, product.productTitle, product.productShortId, null, preview,"ThemePreview",product.statusInStore == 5, null);
        }
    }

	/**
	 * Must run on the UI thread, since it touches views. The order is: gallery sizing, page list,
	 * adapter notification, starting page, indicators and finally the buttons.
	 */
	public void setProduct(StoreProductEx aProductEx) {
    	iProduct = aProductEx;
        setGalleryStyle(iContext);
        // The old page list is copied into iItemTagsToRender before being replaced, so
        // getItemPosition can tell stale pages apart.
        iItemTagsToRender.clear();
        if (iProductsInsideViewPager.size() > 0)
            iItemTagsToRender.addAll(iProductsInsideViewPager);

        // Contained products are looked up by name, and names the store manager does not know are
        // skipped, so the page count can be smaller than the name list.
        if ( iProduct.productsContainedInThis != null && iProduct.productsContainedInThis.length > 0) {
        	iProductsInsideViewPager = new ArrayList<StoreProductEx>();
        	int notExistsCount = 0;
        	for(String name : iProduct.productsContainedInThis) {
        		StoreProductEx s = GingerStoreManager.getInstance(iContext).getProductIfExist(name);
        		if (s != null) {
        			iProductsInsideViewPager.add(s);
        		} else {
        			notExistsCount++;
        		}
        	}
        } else {
            // A product with no contained products becomes its own single page.
            iProductsInsideViewPager = new ArrayList<StoreProductEx>();
            iProductsInsideViewPager.add(iProduct);
        }

        iPagerAdapter.notifyDataSetChanged();

        // Example: a pack of three themes opened directly starts on page 1, the middle one.
        // Reached through show-as-pack, it starts on the theme that was showing. A pack of two
        // starts on page 0.
        int defaultIndex=0;
        if(iDefaultProductToShowInPack!= null && iProductsInsideViewPager.contains(iDefaultProductToShowInPack))
        {
        	defaultIndex = iProductsInsideViewPager.indexOf(iDefaultProductToShowInPack);
        }
        else if(iProductsInsideViewPager.size()>2)
        {
        	defaultIndex = 1;
        }
        // The saved default is cleared so a later setProduct call does not reuse it.
        iViewPager.setCurrentItem(defaultIndex);
        iDefaultProductToShowInPack = null;
        
        if( iProduct.productsContainedInThis != null && iProduct.productsContainedInThis.length > 1)
        {
        	
        }
        // The indicators and the separator line are hidden first and shown again only for packs.
        indicatorsLayout.setVisibility(View.GONE);
        if(iView.findViewById(R.id.line) != null)
        	iView.findViewById(R.id.line).setVisibility(View.GONE);

        if(iProduct.isPack())
        {
        	indicatorsLayout.setVisibility(View.VISIBLE);
        	if(iView.findViewById(R.id.line) != null)
        	{
        		iView.findViewById(R.id.line).setVisibility(View.VISIBLE);
        	}
        	// Runs after setCurrentItem so the selected dot lands on the starting page.
        	setIndicatorLayout();
        }

        update();
    }

    /**
     * First resets every action group to hidden, enabled and tagged with the product, then shows
     * one group chosen by statusInStore. A status value not listed in the switch leaves all of
     * these groups hidden, with only the share-product button showing.
     */
    private void update() {
    	
    	// Clearing the flag here means any pending deferred refresh is covered by this one.
    	needToUpdatePreviewView = false;
        if (iProduct != null) {
            lblThemeName.setText(iProduct.productTitle);
            lblDescription.setVisibility(View.GONE);

            btnShareProductLayout.setVisibility(View.VISIBLE);

            // Only these containers are reset in the loop, so the inner buttons are tagged
            // separately below.
            View[] views = new View[] {btnFree,btnBuy,btnDownloadLayout,btnShareLayout,progressLineLayout, btnPurchaseLayout};
            for(View view : views) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
                view.setTag(iProduct);
            }
            btnPurchased.setTag(iProduct);
            btnDownload.setTag(iProduct);
            btnShare.setTag(iProduct);
            btnBuy.setText(iProduct.price);

            switch (iProduct.statusInStore) {
            
			case 0:
				// A share-to-unlock product shows the progress line while the fragment is sharing
				// this same product id, and otherwise the share group with the struck price. The
				// separate share-product button is hidden in both cases.
				if(iProduct.unlockOnShareApp) {
				boolean sharingThisProduct = (GingerStoreFragment.iSharingProductId != null && GingerStoreFragment.iSharingProductId.equals(iProduct.productId));
				if(sharingThisProduct)
					progressLineLayout.setVisibility(View.VISIBLE);
				else
					btnShareLayout.setVisibility(View.VISIBLE);
				
				lblPriceWithStrikeThru.setText(iProduct.price);
				btnShareProductLayout.setVisibility(View.GONE);
				
				btnShare.setOnClickListener(iStoreFragment.getUnlockOnShareAppClickListener());
			} else {
				// Otherwise a free product shows btnFree and a priced one shows btnBuy, and either
				// is wired to the fragment's purchase listener.
				TextView btn = iProduct.isFree ? btnFree : btnBuy;
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(iStoreFragment.getPurchaseProductClickListener());
			}
            
				break;
			case 1:
				// Statuses 1 and 4 show only the progress line. Status 5 shows a disabled
				// purchased group. Statuses 3 and 2 show the download group, wired to the download
				// listener and the purchase listener respectively.
				progressLineLayout.setVisibility(View.VISIBLE);
				break;
			case 5:
				btnPurchaseLayout.setVisibility(View.VISIBLE);
                btnPurchaseLayout.setEnabled(false);
				break;
			case 3:
				btnDownloadLayout.setVisibility(View.VISIBLE);
				btnDownload.setOnClickListener(iStoreFragment.getDownloadProductClickListener());
				break;
			case 2:
				btnDownloadLayout.setVisibility(View.VISIBLE);
				btnDownload.setOnClickListener(iStoreFragment.getPurchaseProductClickListener());
				break;
			case 4:
				progressLineLayout.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
            
            // For packs btnShowAsPack keeps its space but is hidden. A theme at status 0 with a
            // non-empty description shows the description in its own color.
            if(iProduct.productType.equals("kb_pack"))
            {
            	btnShowAsPack.setVisibility(View.INVISIBLE);
            }
            else
            {
            	if(iProduct.productType.equals("kb_theme") && iProduct.statusInStore == 0)
            	{
            		
            		if(!Utils.isEmpty(iProduct.productDescription))
            		{
            			lblDescription.setText(iProduct.productDescription);
                		lblDescription.setTextColor(iColorDescriptionText);
                		lblDescription.setVisibility(View.VISIBLE);
            		}
            	}
            }
            
        }
    }

    /**
     * Does nothing if the view is already shown. Attaches the overlay to the activity's decor
     * view. With aAnimate, the first page zooms in from aViewFrom; otherwise the controls appear
     * at once, without fading.
     */
    public void show(boolean aAnimate, View aViewFrom) {
        if (!isShown()) {
        	iUseZoomAnimation = aAnimate;
        	iDoShowAnim = aAnimate;
        	iViewFrom = aViewFrom;

            ViewGroup mainParentView = (ViewGroup)iStoreFragment.getActivity().getWindow().getDecorView();
            FrameLayout.LayoutParams params;
            
    		// In GingerStoreActivity the overlay is sized and offset to the window's visible
    		// display frame. Example: a frame from top 63 to bottom 1920 gives a top margin of 63
    		// and a height of 1857. Other activities get no explicit layout params here.
    		if(iStoreFragment.getActivity() instanceof GingerStoreActivity)
    		{
    			final Rect outRect = new Rect();
    		    mainParentView.getWindowVisibleDisplayFrame(outRect);
    	    	params = new FrameLayout.LayoutParams(
	                    outRect.width()
	                    , outRect.height());
    	    	params.topMargin = outRect.top;
    	    	params.height = outRect.bottom- outRect.top ;
    	    	iView.setLayoutParams(params);
    		}
        	
            // The overlay is added as the last child of the decor view, so it draws above the
            // activity's content.
            mainParentView.addView(iView);

            // With animation, the black mask stays invisible until zoomInAnim starts it.
            if (aAnimate) {
                iView.findViewById(R.id.viewBlackMask).setVisibility(View.INVISIBLE);
            } else {
                showElementsOnScreen(false);
            }
        }
    }

    /**
     * Does nothing when the overlay has no parent. With zoom enabled, it shrinks the current
     * page's image frame back onto iViewFrom and removes the overlay when that animation ends.
     * Without zoom, or when the current page is not in iCurrentItems, it removes the overlay at
     * once.
     */
    public void hide() {
        ViewGroup mainParentView = (ViewGroup)iView.getParent();
        if (mainParentView != null) {

            if(iUseZoomAnimation) {
                int index = iViewPager.getCurrentItem();
                View item = iCurrentItems.get(index);
                if(item == null )
                    removePreviewView(mainParentView);
                else{
                    View frame = item.findViewById(R.id.imageWithBadge);
                    zoomOutAnim(frame, iViewFrom, ZOOM_ANIMATION_SPEED, mainParentView);
                }
            } else {
                removePreviewView(mainParentView);
            }
        }
    }
    
    
    /**
     * Reads iProduct, so setProduct must assign it first. On large tablets the pager is padded
     * with clipping turned off, so neighbouring pages peek in. It keeps 5 pages offscreen in
     * landscape and 2 otherwise.
     */
    private void setGalleryStyle(Context aContext) {
        Resources resources = aContext.getResources();
        int sidesPadding = 0;

        if (Utils.isTabletLarge(iContext)) {
            int spaceBetweenPages = (int) resources.getDimension(R.dimen.preview_space_between_pages);
            int pagePadding = (int) resources.getDimension(R.dimen.preview_entring_pages_size);
            iViewPager.setPadding(pagePadding, 0, pagePadding, 0);
            iViewPager.setClipToPadding(false);
            iViewPager.setPageMargin(spaceBetweenPages);
            int offscreenLimit = Utils.isLandsacpeMode(iContext) ? 5 : 2;
            iViewPager.setOffscreenPageLimit(offscreenLimit);
            sidesPadding = (int) resources.getDimension(R.dimen.store_preview_left_right_padding);
        }



        // Widths start from the full display width. Large and extra-large tablets subtract the
        // side padding, which stays zero unless the large-tablet branch above set it.
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int gridWidth = displayMetrics.widthPixels;
    	viewWidth =  gridWidth ;
        
    	if(Utils.isTabletLarge(iContext) || Utils.isTabletXLarge(iContext))
        {
    	    viewWidth = gridWidth - sidesPadding;
    		iImageWidth = viewWidth;

            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams)iView.findViewById(R.id.parent).getLayoutParams();
            // Packs in landscape get a parent layout 20 px narrower than the image width.
            relLayoutParams.width = iProduct.isPack() && Utils.isLandsacpeMode(iContext) ? iImageWidth -20 : iImageWidth;
            iView.findViewById(R.id.parent).setLayoutParams(relLayoutParams);
        }
    	else	
    	{
    		iImageWidth = viewWidth;
    	}
        
    	// The pager height is 0.8 of the width for packs and 0.714 for single products, except 0.9
    	// for packs on large tablets in landscape. Example: a phone 1080 px wide gives 864 px for
    	// a pack and 771 px for a theme.
    	int gridHeight;
    	
        if(Utils.isTabletXLarge(iContext))
        {
        	gridHeight = (int)(iProduct.isPack() ? (Utils.isLandsacpeMode(iContext) ? viewWidth*.8 : viewWidth*.8 ) : viewWidth*0.714);
        }
        else if(Utils.isTabletLarge(iContext))
        {
        	gridHeight = (int)(iProduct.isPack() ? (Utils.isLandsacpeMode(iContext) ? viewWidth*.9 :  viewWidth*.8) : viewWidth*0.714);
        }
        else if(iProduct.isPack())
        {
			gridHeight=(int)(viewWidth*0.80);
        }
        else
        {
			gridHeight=(int)(viewWidth*0.714);
        }
        
                
        iViewPager.getLayoutParams().height = gridHeight;
        // The same height is kept as the decode height for page images.
        iImageHeight = gridHeight;
        
    }

    /**
     * Recycles the shared bitmap and every cached drawable's bitmap, skipping any already
     * recycled, then empties the cache. Views must stop drawing these bitmaps first, which is why
     * removePreviewView clears its image views before calling this.
     */
    private void releaseLoadedBitmaps() {
        if (iLoadedSharedBitmap != null) {
            if (!iLoadedSharedBitmap.isRecycled()) {

                iLoadedSharedBitmap.recycle();
                iLoadedSharedBitmap = null;
            }
        }
        Collection<BitmapDrawable> collection = iLoadedBitmaps.values();
        for( BitmapDrawable drawable : collection ) {
            if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
            	drawable.getBitmap().recycle();
                Log.d(TAG,"recycled productView (releaseProductBitmap)");
            }
        }
        iLoadedBitmaps.clear();
    }

    /**
     * Mirrors View.isShown, which is false while the overlay is detached or while any ancestor is
     * not visible.
     */
    public boolean isShown() {
        return iView.isShown();
    }

    /**
     * Returns the top edge of the activity window's visible frame in pixels; requires the fragment
     * to be attached to an activity.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();

        Activity activity = iStoreFragment.getActivity();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.top;
    }


	@Override
	public void onProductStatusChanged(int aOldStatus, StoreProductEx aProduct) {
    	if(iProduct != null && isShown())
    	{
    		if (iProduct.productId.equals(aProduct.productId)) {
    			update();
    		}
    	}
    	else
    		needToUpdatePreviewView = true;
	}

	/**
	 * Applies a status change that was deferred while the preview was hidden; update clears the
	 * flag.
	 */
	public void callUpdateIfNeeded()
	{
		if(needToUpdatePreviewView)
		{
			update();
		}
	}

	@Override
	public void onProductDownloadFinished(StoreProductEx aProduct) {

	}

	public StoreProductEx getProduct() {
		return iProduct;
	}

	/**
	 * Builds pages on demand for each position from iProductsInsideViewPager. The page view itself
	 * serves as the key, so isViewFromObject compares by identity.
	 */
	@SuppressWarnings("deprecation")
	public class ImagesPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return iProductsInsideViewPager.size();
        }

        @Override
        public boolean isViewFromObject(View aView, Object aObj) {
            return aView == aObj;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {

            final StoreProductEx item = iProductsInsideViewPager.get(position);

            LinearLayout parentLayout = new LinearLayout(iContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            parentLayout.setOrientation(LinearLayout.VERTICAL);
            
            parentLayout.setLayoutParams(params);

            String imageUrl = item.productImageUrl;

            // The page root is added to the pager before its children are built.
            collection.addView(parentLayout);
            final FrameLayout imageWithBadge = new FrameLayout(iContext);
            imageWithBadge.setId(R.id.imageWithBadge);

            // The first page built after an animated show skips the 300 ms fade. Instead it zooms
            // from iViewFrom once it is laid out in the window, because the zoom reads its real
            // size and position. Clearing iDoShowAnim keeps later pages from zooming.
            boolean doAnim = true;
            if(iDoShowAnim)
            {
                doAnim = false;
                iDoShowAnim = false;
                ViewUtils.notifyWhenViewReadyInWindow(imageWithBadge, new Runnable() {
                    @Override
                    public void run() {
                        zoomInAnim(iViewFrom, imageWithBadge, ZOOM_ANIMATION_SPEED);
                    }
                });
            }
            int imageHeight;
            GenericDraweeHierarchyBuilder builder;
            GenericDraweeHierarchy gdh;
            // Pack pages use a 0.714 image inside a pager that is 0.8 of the width, which leaves
            // room for the title view added below. On a 1080 px phone the image is 771 px and the
            // pager 864 px.
            if(iProduct.isPack()) {
                imageHeight = (int) (viewWidth * 0.714);
                imageWithBadge.setLayoutParams(new AbsListView.LayoutParams( Utils.isPhone(iContext)? viewWidth : AbsListView.LayoutParams.MATCH_PARENT, imageHeight));
                builder = new GenericDraweeHierarchyBuilder(iContext.getResources());
                gdh = builder
                        .setActualImageScaleType(Utils.isPhone(iContext) ? ScalingUtils.ScaleType.FIT_XY : ScalingUtils.ScaleType.FIT_CENTER)
                        .setFadeDuration(doAnim ? 300 : 0)
                        .build();

            } else {
                imageHeight = (int) (iImageWidth*0.714);
                // Single products take the view width on phones and the computed image width
                // elsewhere.
                imageWithBadge.setLayoutParams(new AbsListView.LayoutParams(Utils.isPhone(iContext) ? viewWidth : iImageWidth, imageHeight));
                builder = new GenericDraweeHierarchyBuilder(iContext.getResources());
                gdh = builder
                        .setActualImageScaleType(Utils.isPhone(iContext) ? ScalingUtils.ScaleType.FIT_XY : ScalingUtils.ScaleType.FIT_XY)
                        .setFadeDuration(doAnim ? 300 : 0)
                        .build();

                
            }

            // Only pack pages show a placeholder while the image loads.
            if(iProduct.isPack())
            {
                gdh.setPlaceholderImage(iPlaceHolderForPack);
            }

            SimpleDraweeView imageProduct  = new SimpleDraweeView(iContext, gdh);
            imageProduct.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageHeight));
            imageProduct.setVisibility(View.VISIBLE);
            imageProduct.setId(R.id.imageThemePreviewFresco);
            imageWithBadge.addView(imageProduct);

            ImageRequest lImageRequest;
                    // Decoding is capped at the size computed in setGalleryStyle.
                    lImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                            .setResizeOptions(new ResizeOptions(iImageWidth, iImageHeight))
                            .build();
            // Passing the old controller lets Fresco reuse it, and animated images start playing
            // on their own.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(lImageRequest)
                    .setOldController(imageProduct.getController())
                    .setAutoPlayAnimations(true)
                    .build();

            imageProduct.setController(controller);

            // Themes with a known badge type get a badge in the bottom-right corner, sized to 40%
            // of the image height; for example, a 771 px image gets a 308 px badge.
            if(!iProduct.isPack()) {
                Integer id = iBadgesDrawableIds.get(item.badgeType);
                if (id != null) {
                    ImageView imageView = new ImageView(iContext);
                    imageView.setClickable(false);
                    int badgeSize = (int)(imageHeight*0.4);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badgeSize, badgeSize);
                    lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    imageView.setLayoutParams(lp);
                    imageView.setImageResource(id);
                    imageWithBadge.addView(imageView);
                }
            }

            parentLayout.addView(imageWithBadge);

            // Pack pages label each contained theme with its title under the image.
            if(iProduct.isPack())
            {
                TextView themeName = new TextView(iContext);
                themeName.setText(item.productTitle);
                themeName.setId(R.id.imagePackRuntimeId);
                themeName.setGravity(Gravity.LEFT);
                themeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, iContext.getResources().getDimension(R.dimen.store_preview_pack_theme_name_size));
                themeName.setTextColor(Color.WHITE);
                themeName.setPadding(Utils.getPixelsFromDps(iContext, 16), Utils.getPixelsFromDps(iContext, 8), 0, 0);
                parentLayout.addView(themeName);
            }
            
            // Recorded so hide can find the page shown at the current position.
            iCurrentItems.put(position,parentLayout);
            return parentLayout;
        }

        /**
         * Runs under the preview's monitor. It detaches the page and drops its position entry.
         */
        @Override
        public void destroyItem(ViewGroup  container, int position,
                Object object) {
            synchronized (ProductPreviewView.this) {
                View parent = (View) object;
                ImageView imageView = (ImageView) parent.findViewById(R.id.imageThemePreviewId);
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                    Log.d(TAG, "recycled ProduvtView");
                }

                ((ViewPager) container).removeView((View) object);
                iCurrentItems.remove(position);
            }
        }

		/**
		 * Reports POSITION_NONE once after the show-as-pack flag is set, clearing the flag.
		 * Otherwise it reports POSITION_NONE only for a page whose tag is still in
		 * iItemTagsToRender, and removes that tag, so each stale product is dropped once. Untagged
		 * pages stay in place.
		 */
		@Override
		public int getItemPosition(Object object) {
			View parent = (View) object;
            Object tag = parent.getTag();
		    int result = POSITION_NONE;
            if (iRenderTheFirstItem)
                iRenderTheFirstItem = false;
            else if (tag == null || !iItemTagsToRender.remove(tag))
			    result = POSITION_UNCHANGED;
			return result;
		}
    }

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Rounds the scroll to the nearest page and moves the selected dot into that slot. Example:
	 * position 1 with offset 0.6 rounds to page 2, so the dot is reinserted at index 2. Removing
	 * it first keeps the number of dots unchanged.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		int positionPercentagePlusOffset = position;
		positionPercentagePlusOffset += Math.round(positionOffset);
		if(indicatorsLayout !=null)
		{
			if(imageIndicatorSelected!= null && indicatorsLayout.getChildCount() > 0)
			{
				indicatorsLayout.removeView(imageIndicatorSelected);
				indicatorsLayout.addView(imageIndicatorSelected , positionPercentagePlusOffset);
			}
		}
	}

	@Override
	public void onPageSelected(int arg0) {
	}
	
	@Override
	public void onProductPurchased(StoreProductEx aProduct) {
		
	}
	
	/**
	 * Creates one dot per page: the shared selected dot at the pager's current page and a new
	 * normal dot everywhere else. removeAllViews also detaches the shared selected dot, so it can
	 * be added again without already having a parent.
	 */
	private void setIndicatorLayout() {
		if(iProductsInsideViewPager!= null)
		{
			indicatorsLayout.removeAllViews();
			for(int i=0;i<iProductsInsideViewPager.size();i++)
			{
				ImageView normalImageView = new ImageView(iContext);
				LinearLayout.LayoutParams normalParamas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				normalParamas.gravity = Gravity.CENTER;
				normalParamas.leftMargin  = 7;
				normalParamas.rightMargin = 7;
				normalImageView.setLayoutParams(normalParamas);
				normalImageView.setImageDrawable(iContext.getResources().getDrawable(R.drawable.slide_indicator_normal));
					
				if(i == iViewPager.getCurrentItem())
				{
					indicatorsLayout.addView(imageIndicatorSelected);
				}
				else
				{
					indicatorsLayout.addView(normalImageView);
				}
			}
		}
	}

    /**
     * Starts aViewTo drawn over the source region and animates it back to its own place and size.
     * With the pivot at the top-left corner, translation moves that corner onto the region's
     * corner and scale shrinks the view to match. Example: a 1080 px wide page zooming from a 270
     * px wide region starts at scale 0.25.
     */
    private void zoomInAnim(View aViewFrom, final View aViewTo, final int aDuration) {

        final View fromView = aViewFrom;
        final View toView = aViewTo;

        toView.setPivotX(0);
        toView.setPivotY(0);
        float fromToX = getViewXInWindow(toView);
        float fromToY = getViewYInWindow(toView);

        final RectF rect = getAnimationStartRegion(fromView);
        float moveToX = rect.left;
        float moveToY = rect.top;
        float scaleToWidth = rect.width();
        float scaleToHeight = rect.height();

        float transX, transY, scaleX, scaleY;

        // The offsets run from the target's window position to the region's corner.
        transX = moveToX - fromToX;
        transY = moveToY - fromToY;
        scaleX = scaleToWidth / toView.getWidth();
        scaleY = scaleToHeight / toView.getHeight();

        toView.setTranslationX(transX);
        toView.setTranslationY(transY);
        toView.setScaleX(scaleX);
        toView.setScaleY(scaleY);

        // The end state is no translation and full scale.
        scaleX = 1.0f;
        scaleY = 1.0f;
        transX = 0;
        transY = 0;


        toView.animate().translationX(transX).translationY(transY).scaleX(scaleX).scaleY(scaleY).setDuration(aDuration).setListener(new Animator.AnimatorListener () {
            @Override
            public void onAnimationStart(Animator aAnimator) {
                // The controls are hidden while the zoom runs and fade back in when it ends.
                hideElementsOnScreen();
                View bgView = iView.findViewById(R.id.viewBlackMask);

                int pivotX = (int) rect.centerX();
                int pivotY = (int) rect.centerY();

                // Scales the mask's height from 0 to full around the region's centre, while its
                // width stays full.
                ScaleAnimation animationForBg = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, pivotX, pivotY);
                animationForBg.setDuration(aDuration);
                bgView.startAnimation(animationForBg);
                bgView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator aAnimator) {
                showElementsOnScreen(true);
            }

            @Override
            public void onAnimationCancel(Animator aAnimator) {

            }

            @Override
            public void onAnimationRepeat(Animator aAnimator) {

            }
        });
    }

    /**
     * Reverses zoomInAnim: shrinks aViewFrom onto the region of aViewTo, collapses the mask's
     * height to 0 around that region's centre, and removes the overlay from aParentView when the
     * animation ends.
     */
    private void zoomOutAnim(View aViewFrom, View aViewTo, final int aDuration, final ViewGroup aParentView) {

        aViewFrom.setPivotX(0);
        aViewFrom.setPivotY(0);
        float fromToX = getViewXInWindow(aViewFrom);
        float fromToY = getViewYInWindow(aViewFrom);
        
        final RectF rect = getAnimationStartRegion(aViewTo);
        float moveToX = rect.left;
        float moveToY = rect.top;
        float scaleToWidth = rect.width();
        float scaleToHeight = rect.height();

        float transX, transY, scaleX, scaleY;

        transX = moveToX - fromToX;
        transY = moveToY - fromToY;
        scaleX = scaleToWidth / aViewFrom.getWidth();
        scaleY = scaleToHeight / aViewFrom.getHeight();


        aViewFrom.animate().translationX(transX).translationY(transY).scaleX(scaleX).scaleY(scaleY).setDuration(aDuration).setListener(new Animator.AnimatorListener () {
            @Override
            public void onAnimationStart(Animator aAnimator) {
                hideElementsOnScreen();
                View bgView = iView.findViewById(R.id.viewBlackMask);

                int pivotX = (int) rect.centerX();
                int pivotY = (int) rect.centerY();

                ScaleAnimation animationForBg = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, pivotX, pivotY);
                animationForBg.setDuration(aDuration);
                bgView.startAnimation(animationForBg);
                bgView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator aAnimator) {
                removePreviewView(aParentView);
            }

            @Override
            public void onAnimationCancel(Animator aAnimator) {

            }

            @Override
            public void onAnimationRepeat(Animator aAnimator) {

            }
        });

    }

    /**
     * Both position helpers read the view's top-left corner from getLocationInWindow.
     */
    private float getViewXInWindow(View aView) {
        int[] xy = new int[]{0, 0};
        aView.getLocationInWindow(xy);

        return xy[0];
    }

    private float getViewYInWindow(View aView) {
        int[] xy= new int[]{0, 0};
        aView.getLocationInWindow(xy);

        return xy[1];
    }

    /**
     * Hides the controls for the duration of a zoom. For packs, the title checked here is the
     * first view found with that id.
     */
    private void hideElementsOnScreen() {
        iView.findViewById(R.id.btnClosePreview).setVisibility(View.INVISIBLE);
        iView.findViewById(R.id.middleLayoutParent).setVisibility(View.INVISIBLE);
        iView.findViewById(R.id.parent).setVisibility(View.INVISIBLE);
        iView.findViewById(R.id.btnShowAsPack).setVisibility(View.INVISIBLE);
        if(iProduct != null && iProduct.isPack() && iView.findViewById(R.id.imagePackRuntimeId) != null)
        {
        	iView.findViewById(R.id.imagePackRuntimeId).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With doAnim, the same fade-in animation runs on each view. btnShowAsPack appears only for a
     * product that is part of a pack; otherwise it is removed from the layout.
     */
    private void showElementsOnScreen(boolean doAnim) {
        Animation anim = null;
        if(doAnim)
            anim = AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in);
        setVisibleWithAnimation(iView.findViewById(R.id.btnClosePreview), anim);
        setVisibleWithAnimation(iView.findViewById(R.id.middleLayoutParent), anim);
        setVisibleWithAnimation(iView.findViewById(R.id.parent), anim);
        if(iProduct != null && iProduct.isPack() && iView.findViewById(R.id.imagePackRuntimeId) != null)
        {
        	setVisibleWithAnimation(iView.findViewById(R.id.imagePackRuntimeId), anim);
        }
        if(iProduct != null && iProduct.isPartOfaPack())
        {
        	setVisibleWithAnimation(iView.findViewById(R.id.btnShowAsPack), anim);
        }
        else
        {
        	iView.findViewById(R.id.btnShowAsPack).setVisibility(View.GONE);
        }
    }

    /**
     * Detaches the overlay, clears the dots and installs a fresh adapter, so the old pages are
     * torn down and the next show rebuilds them. It then empties iImageViews and recycles the
     * cached bitmaps. show can attach the view again afterwards.
     */
    private void removePreviewView(ViewGroup aParentView)
    {
        aParentView.removeView(iView);
        indicatorsLayout.removeAllViews();

        iPagerAdapter.notifyDataSetChanged();
        iPagerAdapter = new ImagesPagerAdapter();
        iViewPager.setAdapter(iPagerAdapter);

        for(ImageView view : iImageViews) {
            view.setImageDrawable(null);
            view.setTag(null);
            Log.d(TAG, "recycled productView (HIDE)");
        }
        iImageViews.clear();

        releaseLoadedBitmaps();
    }

    /**
     * Returns the region of aViewStart in window pixels. A view more than twice as wide as it is
     * tall is narrowed to height / 0.714, and x becomes half the difference between the two
     * widths; width 1000 and height 300 give width 420 and x 290. Other views keep their full
     * bounds.
     */
    private RectF getAnimationStartRegion(View aViewStart) {
        float x =0, y=0, width = 0, height = 0;
        x = getViewXInWindow(aViewStart);
        y = getViewYInWindow(aViewStart);
        width = aViewStart.getWidth();
        height = aViewStart.getHeight();

        if(width > height*2) {
            float oldWidth = width;
            float newWith = (int) (height/0.714f);
            x = oldWidth/2 - newWith/2;
            width = newWith;
            
            Log.i(TAG, "In");
        } else {
            Log.i(TAG, "Out");
        }

        RectF rect = new RectF(x, y, x+width, y+height);
        return rect;
    }

    /**
     * Makes the view visible; the animation, if any, is started first.
     */
    private void setVisibleWithAnimation(View view, Animation anim){
        if(anim!= null) {
            view.startAnimation(anim);
        }
        view.setVisibility(View.VISIBLE);
    }
    
    /**
     * Phone page transition: pages entering from the right fade and shrink while staying pinned in
     * place, pages on the left slide normally, and pages more than one width away are invisible.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.75f;

	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();

	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);

	        } else if (position <= 0) { // [-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            // Resets values that an earlier right-side pass may have left on a reused page.
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);

	        } else if (position <= 1) { // (0,1]
	            // Fade the page out.
	            view.setAlpha(1 - position);

	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);

	            // Scale the page down (between MIN_SCALE and 1)
	            float scaleFactor = MIN_SCALE
	                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            // Example: at position 0.5 the page has alpha 0.5 and scale 0.75 + 0.25 × 0.5 =
	            // 0.875.
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}

}
