/*
 * Shows a bottom-anchored dialog whose ViewPager pages are empty layouts, while a SliderCanvas
 * draws one SliderAnimationObject per page in step with the pager's scroll callbacks.
 * addAnimationObjects appends an object, adds an indicator dot and rebuilds the adapter, so
 * objects should be added before show for onShow to run the intro on the first one. onPageScrolled
 * turns the scroll offset into a percent and a direction for the canvas. setPrimaryItem keeps the
 * indicator in sync, reloads the canvas slots when the pager is idle on a different page, and
 * tells the SliderListener when the last page is primary.
 */
package com.evvofen.android.internal.view.slider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An image slider dialog
 */
public  class SliderView extends Dialog implements ViewPager.OnPageChangeListener,
        DialogInterface.OnCancelListener, DialogInterface.OnShowListener,
        View.OnClickListener {

    /**
     * Views looked up in init; init must run before any other method, and every constructor calls
     * it.
     */
    private ViewPager iPager;
    private ImagesPagerAdapter iPagerAdapter;
    private LinearLayout imageSliderIndication;
    private ImageView imageClose;
    private SliderCanvas iSliderCanvas;
    private List<SliderAnimationObject> animationObjects;
    private View higherView;
    private View lowerView;
    private boolean DISMISS_DIALOG_ON_TOUCH_OUTSIDE = false; //true to allow dialog dismiss when touch out side of dialog

    private View iPage1View = null;

    private Context iContext = null;
    /**
     * Last scroll state seen by onPageScrollStateChanged; 0 equals ViewPager.SCROLL_STATE_IDLE.
     */
    private int iViewPagerState = 0;
    /**
     * Set when a scroll begins and consumed by the next onPageScrolled, which uses it to fix the
     * direction and reload the canvas slots.
     */
    private boolean iStartedDragging = false;
    private boolean iGoingRight = true;
    /**
     * Target page from onPageSelected, compared with the primary item once scrolling is idle.
     */
    private int iLastSetPage = 0;
    private int iLastSetPrimary = 0;
    /**
     * Last offset seen by onPageScrolled, used to detect jumps and overscroll settling.
     */
    private float iLastPositionOffset = 0;
    private boolean iAnimateOnDismiss = false;
    public SliderListener iSliderListener = null;


    /**
     * The width is passed to the canvas to scale the intro speed, and the height sets the lower
     * panel's layout height.
     */
    public SliderView(final Context context, int theme, int width, int heigth, SliderListener aSliderListener) {
        super(context, theme);
        iContext = context;
        this.iSliderListener = aSliderListener;
        init(width, heigth);
    }

    public SliderView(final Context context, int width, int heigth, SliderListener aSliderListener){
        super(context, R.style.SliderDialogTheme);
        iContext = context;
        iSliderListener = aSliderListener;
        init(width, heigth);
    }


    public SliderView(Context aContext, SliderListener aSliderListener) {
        super(aContext, R.style.SliderDialogTheme);
        iContext = aContext;
        iSliderListener = aSliderListener;
        // A width of 0 is ignored by setScreenWidth, while a height of 0 sets the lower panel's
        // height to 0.
        init(0,0);
    }

    public void init(int aWidth, int aHeight) {
        // The content view must be set before any findViewById call below can find its views.
        setContentView(R.layout.slider_pager_layout);
        iPager = (ViewPager) findViewById(R.id.pager);
        imageSliderIndication = (LinearLayout) findViewById(R.id.imageSliderIndication);
        iPager.setOnPageChangeListener(this);
        setOnShowListener(this);
        setOnCancelListener(this);
        iSliderCanvas = (SliderCanvas) findViewById(R.id.slider_canvas);
        if (iSliderCanvas != null) {
            iSliderCanvas.setScreenWidth(aWidth);
        }

        // Created here, so addAnimationObjects depends on init having run.
        animationObjects = new ArrayList<>();


        higherView = (RelativeLayout) findViewById(R.id.sliderHigherDialog);
        higherView.setSoundEffectsEnabled(false);
        higherView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("ViewPagerSlider","higherView Click");
                iAnimateOnDismiss = true;
                // The flag is false and is not assigned elsewhere here, so a tap on this area only
                // sets iAnimateOnDismiss.
                if (DISMISS_DIALOG_ON_TOUCH_OUTSIDE) {
                    dismiss();

                }
            }
        });

        lowerView = (RelativeLayout) findViewById(R.id.sliderLowerDialog);
        lowerView.getLayoutParams().height = aHeight;

        Window window = getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();

        // Pins the dialog window to the bottom, centered horizontally.
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wmlp);

    }


    @Override
    public void onPageScrollStateChanged(int state) {
        Log.i("ViewPagerSlider", "onPageScrollStateChanged:" + state);
      // Leaving idle marks the start of a scroll, whether from a drag or from setCurrentItem in a
      // page tap.
      if((state != ViewPager.SCROLL_STATE_IDLE) && iViewPagerState == ViewPager.SCROLL_STATE_IDLE){
            iStartedDragging = true;
        }
        if((state == ViewPager.SCROLL_STATE_IDLE) && iViewPagerState != ViewPager.SCROLL_STATE_IDLE){
        }

        if(state == ViewPager.SCROLL_STATE_DRAGGING && iViewPagerState == ViewPager.SCROLL_STATE_SETTLING){
        }

        iViewPagerState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Rounds to the page that covers most of the screen: position 2 with offset 0.3 gives 2,
        // with 0.6 gives 3.
        int lCurrentPage = position + Math.round(positionOffset);

        //make sure we can get called by scroll even if the state didnt change
        if (!iStartedDragging && positionOffset != 0 && Math.abs(iLastPositionOffset-positionOffset) > 0.5) {
            iStartedDragging = true;
        }

        //init the drag flags
        if (iStartedDragging) {
            // An offset below 0.5 at the start means the next page is coming in from the right;
            // dragging back from page 3 reports position 2 with an offset near 1, giving going
            // left with the middle at 3 and the left at 2.
            iGoingRight = positionOffset < 0.5;
            iStartedDragging = false;

            iSliderCanvas.setSliderAnimations(animationObjects, lCurrentPage);

            Log.e("ViewPagerSlider", "drag started and going" + (iGoingRight ? "RIGHT" : "LEFT"));
        }

        // The indicator is updated only when the rounded page differs from the last primary item.
        if (lCurrentPage != iLastSetPrimary) {
            setIndicatorSelected(lCurrentPage);
        }
        // Loads the slots on the first scroll if no drag start has loaded them yet.
        if (!iSliderCanvas.isAnimationSet()) {
            iSliderCanvas.setSliderAnimations(animationObjects, lCurrentPage);
        }

        // Converts the offset to a percent, e.g. 0.42 gives 42.
        int lAnimationStage =  (int)(positionOffset * 100);
        //bug fix when over scrolling
        if (positionOffset == 0 && iLastPositionOffset > 0.5) {
            // When the offset falls to 0 after being above 0.5, the scroll has settled on the next
            // page; 99 becomes 100 in setAnimationStage, and the stored offset is kept.
            lAnimationStage = 99;
        } else {
            iLastPositionOffset = positionOffset;
        }

        //setting the drawing properties (percent of animation changed)
        iSliderCanvas.setAnimationStage(lAnimationStage, iGoingRight);

        Log.d("ViewPagerSlider", "onPageScrolled: " + lCurrentPage + ", " + positionOffset + ", " + lAnimationStage + "," +positionOffsetPixels);

    }

    @Override
    public void onPageSelected(int pos) {
        Log.i("ViewPagerSlider", "onPageSelected:" + pos);
        iLastSetPage = pos;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("ViewPagerSlider", "onCancel");
    }

    @Override
    public void dismiss() {
        Log.d("ViewPagerSlider", "dismiss");
        super.dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Log.e("ViewPagerSlider", "onShow");
        // Runs the intro only for the first object, and only if objects were added before the
        // dialog was shown.
        if (animationObjects != null && animationObjects.size() > 0) {
            iSliderCanvas.startManualAnimation(animationObjects.get(0));
        }
    }

    private void setEndAnimationOn(boolean aShow) {
        Window window = getWindow();

        if (window  != null) {
            Log.d("ViewPagerSlider", "setEndAnimationOn: " + aShow);
            // true applies the platform dialog window animation, and false sets 0, which turns
            // window animations off.
            window.setWindowAnimations(aShow ? android.R.style.Animation_Dialog : 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close image dismisses from this listener.
        if(v == imageClose){
            iAnimateOnDismiss = true;
            dismiss();
        }
    }

    /**
     * Each call adds one dot and a new adapter, so the dot count and the page count always match
     * the list size.
     */
    public void addAnimationObjects(SliderAnimationObject aSldierAnimationObject) {
        animationObjects.add(aSldierAnimationObject);
        addIndacator();
        iPagerAdapter = new ImagesPagerAdapter();
        iPager.setAdapter(iPagerAdapter);
    }

    private void addIndacator()
    {
        Drawable normalSlider      = iContext.getResources().getDrawable(R.drawable.slide_indicator_normal);
        Drawable selectedSlider    = iContext.getResources().getDrawable(R.drawable.slide_indicator_selected);

        // Normal and selected drawables go in separate slots; setIndicatorSelected toggles each
        // dot's selected state.
        StateListDrawable stateListDrawable = ViewUtils.getStatesDrawable(normalSlider, null, null, selectedSlider, null);

        ImageView sliderView = new ImageView(iContext);
        sliderView.setBackgroundDrawable(stateListDrawable);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Only dots after the first get a 6 dp left margin, so there is spacing between dots but
        // none before the first.
        if (imageSliderIndication.getChildCount() > 0) {
            int marginInPixels = Utils.getPixelsFromDps(iContext, 6);
            lp.setMargins(marginInPixels, 0, 0, 0);
        }
        sliderView.setLayoutParams(lp);
        imageSliderIndication.addView(sliderView);
    }

    /**
     * Marks the indicator at the given position as selected and all others as not selected
     */
    private void setIndicatorSelected(int pos)
    {
        // A position past the last dot is ignored, e.g. position 5 with 3 dots changes nothing.
        if(imageSliderIndication != null && pos < imageSliderIndication.getChildCount())
        {
            for(int i = 0; i < imageSliderIndication.getChildCount(); i++ ) {
                imageSliderIndication.getChildAt(i).setSelected(pos == i);
            }
        }
    }


    public class ImagesPagerAdapter extends PagerAdapter{


        @Override
        public int getCount() {
            return animationObjects.size();
        }

        @Override
        public boolean isViewFromObject(View aView, Object aObj) {
            return aView == aObj;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, final int position, Object object) {
            Log.i("ViewPagerSlider", "setPrimaryItem:" + position);
            setIndicatorSelected(position);
            // Reloads the slots only when scrolling has stopped on a page that differs from the
            // primary item.
            if (iViewPagerState == ViewPager.SCROLL_STATE_IDLE){
                if (iLastSetPage != position){
                // reload page animation -this will bring back the canvas if cancelled
                    iSliderCanvas.setSliderAnimations(animationObjects, iLastSetPage);
                }

            }
            iLastSetPrimary = position;

            // There is no guard, so the listener fires each time setPrimaryItem reports the last
            // position, not just once.
            if (animationObjects != null
                    && position == (animationObjects.size() - 1)
                    && iSliderListener != null) {
                iSliderListener.onEndPage();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int resId;
            //insert first empty slider for first used
            resId = R.layout.empty_slider_page;

            // Every page is the same empty layout; what the user sees comes from the canvas.
            View layout = inflater.inflate(resId, null);
            ((ViewPager) collection).addView(layout);

            // Overwritten on each instantiation, so it holds the most recently created page.
            iPage1View = layout;

            if (animationObjects.get(position).isCancelable) {
                iPage1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Feeds a synthetic scroll at offset 0.9, so the canvas draws a stage-90
                        // frame before setCurrentItem scrolls to the next page; a tap on the last
                        // page dismisses the dialog.
                        if (position < animationObjects.size() - 1) {
                            onPageScrolled(position, 0.9f, 90);
                            iPager.setCurrentItem(position+1);
                        } else {
                            dismiss();
                        }
                    }
                });
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view, then makes the most recently created page visible, holding
            // the dialog's lock while it does so.
            synchronized (SliderView.this) {
                ((ViewPager) container).removeView((View) object);
                iPage1View.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Told when the last page becomes the primary item.
     */
    public interface SliderListener {
        public void onEndPage();
    }

}
