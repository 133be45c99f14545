/*
 * Binds IntersetObject cards into a RecyclerView. Each card gets a title, a subtitle, a colour and
 * icon set chosen by category, up to three inline action buttons, a side menu for any further
 * actions, and an image loaded through a Fresco SimpleDraweeView. A tap on an action, on the card
 * or on a side-menu entry goes to startBrowserIntent. That method opens the web view activity
 * looked up by class name, passing every action's URL and title. When that class is absent, it
 * opens only the chosen URL with a plain ACTION_VIEW intent. setEmpty hides all cards without
 * touching the list.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.panel.interests.InterestActionObject;
import com.evvofen.android.internal.panel.interests.IntersetObject;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.cp.GingerCandidateView;

import java.util.List;

public class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.InterestViewHolder> {

    private List<IntersetObject> iInterestList;

    private LayoutInflater iLayoutInflater;

    private Context iContext;

    /**
     * When true, getItemCount reports zero while iInterestList stays unchanged; only setEmpty
     * changes it.
     */
    private boolean iSetEmpty;

    public InterestAdapter(List<IntersetObject> interestList, Context context)
    {
        this.iInterestList = interestList;
        this.iContext = context;

        // Used only to inflate the side menu; view holders inflate from the parent's context
        // instead.
        iLayoutInflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return (iSetEmpty ? 0 : iInterestList.size());
    }

    @Override
    public void onBindViewHolder(InterestViewHolder interestViewHolder, int i)
    {
        final IntersetObject intersetObject = iInterestList.get(i);

        interestViewHolder.id_2 = intersetObject.interestId;
        // Categories are matched ignoring case. TRAVEL and SHOPPING set their own colour and
        // icons, while any other category keeps black and leaves the icons unchanged.
        int color = Color.BLACK;

        if(intersetObject.catagory.equalsIgnoreCase("TRAVEL"))
        {
            color = iContext.getResources().getColor(R.color.interests_travel_main);
            interestViewHolder.sideMenu.setImageResource(R.drawable.interests_travel_more_menu_icon);
            interestViewHolder.titleImage.setImageResource(R.drawable.interests_travel_icon);

        }

        if(intersetObject.catagory.equalsIgnoreCase("SHOPPING"))
        {
            color = iContext.getResources().getColor(R.color.interests_commerce_main);
            interestViewHolder.sideMenu.setImageResource(R.drawable.interests_commerce_more_menu_icon);
            interestViewHolder.titleImage.setImageResource(R.drawable.interests_commerce_icon);
        }

        interestViewHolder.title.setText(intersetObject.title);
        interestViewHolder.title.setTextColor(color);

        interestViewHolder.subTitle.setText(intersetObject.subTitle);

        // Stays null when there are no actions; the card then gets a null click listener below, so
        // tapping the card does nothing.
        ActionOnClickListener defaultAction = null;

        // actions must be non-null; an empty list hides all action slots.
        int numOfActions = intersetObject.actions.size();

        // Slots fill in action order. Example: with two actions, action1 and action2 show the
        // first two titles and action3 is hidden.
        if(numOfActions >=1)
        {
            interestViewHolder.action1.setVisibility(View.VISIBLE);
            interestViewHolder.action1.setText(intersetObject.actions.get(0).title);
            interestViewHolder.action1.setTextColor(color);
            defaultAction = new ActionOnClickListener(intersetObject.actions.get(0).url, intersetObject.catagory, intersetObject);

            interestViewHolder.action1.setOnClickListener(defaultAction);
        }
        else
        {
            interestViewHolder.action1.setVisibility(View.GONE);
        }

        if(numOfActions >=2)
        {
            interestViewHolder.action2.setVisibility(View.VISIBLE);
            interestViewHolder.action2.setText(intersetObject.actions.get(1).title);
            interestViewHolder.action2.setTextColor(color);
            interestViewHolder.action2.setOnClickListener(new ActionOnClickListener(intersetObject.actions.get(1).url, intersetObject.catagory, intersetObject));
        }
        else
        {
            interestViewHolder.action2.setVisibility(View.GONE);
        }

        if(numOfActions >=3)
        {
            interestViewHolder.action3.setVisibility(View.VISIBLE);
            interestViewHolder.action3.setText(intersetObject.actions.get(2).title);
            interestViewHolder.action3.setTextColor(color);
            interestViewHolder.action3.setOnClickListener(new ActionOnClickListener(intersetObject.actions.get(2).url, intersetObject.catagory, intersetObject));
        }
        else
        {
            interestViewHolder.action3.setVisibility(View.GONE);
        }

        // A tap anywhere on the card runs the first action, through the same listener as action1.
        interestViewHolder.itemFrame.setOnClickListener(defaultAction);

        // Actions past the third are reached through the side menu. Example: with five actions,
        // three show inline and the menu lists the fourth and fifth.
        if(intersetObject.actions.size() <= 3)
        {
            interestViewHolder.sideMenu.setVisibility(View.GONE);
        }

        else
        {
            interestViewHolder.sideMenu.setVisibility(View.VISIBLE);
            interestViewHolder.sideMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showSideMenu(v, intersetObject.actions, intersetObject.title);
                }
            });
        }

        final String imageUrl = intersetObject.picUrl;
        loadImageFromUrl(imageUrl, interestViewHolder.cardImage);
    }

    @Override
    public InterestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Every item uses the same layout; the view type argument is not used.
        int layoutId = R.layout.interest_card_layout_date;

        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(layoutId, viewGroup, false);

        return new InterestViewHolder(itemView);
    }

    public static class InterestViewHolder extends RecyclerView.ViewHolder{

        protected TextView title;
        protected TextView subTitle;
        protected TextView action1;
        protected TextView action2;
        protected TextView action3;
        protected String id_2;
        protected ImageView titleImage;
        protected SimpleDraweeView cardImage;
        protected ImageView sideMenu;
        protected View itemFrame;

        public InterestViewHolder(View v) {
            super(v);

            // The root view is the whole card and receives the card-level click listener.
            itemFrame = v;

            title =  (TextView) v.findViewById(R.id.title);
            subTitle =  (TextView) v.findViewById(R.id.subTitle);
            action1 = (TextView)v.findViewById(R.id.action1);
            action2 = (TextView)v.findViewById(R.id.action2);
            action3 = (TextView)v.findViewById(R.id.action3);
            titleImage = (ImageView)v.findViewById(R.id.titleImage);
            cardImage = (SimpleDraweeView)v.findViewById(R.id.cardImage);
            sideMenu = (ImageView)v.findViewById(R.id.sideMenu);
        }
    }

    /**
     * Holds one action's URL and the card's category. On click it also passes the card's full
     * action list, so the opened page gets every action of the card, not just the chosen one.
     */
    private class ActionOnClickListener implements View.OnClickListener
    {
        public String url;
        public String category;
        private final IntersetObject intersetObject;

        public ActionOnClickListener(String url, String category,final IntersetObject aIntersetObject) {
            this.url = url;
            this.category = category;
            intersetObject = aIntersetObject;
        }

        @Override
        public void onClick(View v) {
            startBrowserIntent(intersetObject.actions, url, category, intersetObject.title);
        }
    }


    /**
     * Looks up the web view activity by name. If the class exists, it passes all action URLs and
     * titles as parallel arrays in list order, plus the card title, the selected URL and a tab
     * style. If it is missing, only the selected URL is opened through startBrowserIntent(String).
     */
    private void startBrowserIntent(List<InterestActionObject> actions, String aSelectedUrl, String aCategory, String aTitle)
    {
        Class<?> activityClass = null;
        try {
            activityClass = Class.forName("com.evvofen.android.app.activities.InterestsWebViewActivity");
        } catch (ClassNotFoundException e) {
            //no activity found
            startBrowserIntent(aSelectedUrl);
            return;
        }

        String[] urls = new String[actions.size()];
        String[] titles = new String[actions.size()];
        for (int i=0; i< actions.size();i++)
        {
            urls[i] = actions.get(i).url;
            titles[i] = actions.get(i).title;
        }

        Intent intent = new Intent(iContext, activityClass);

        // NEW_TASK lets the activity start from a context that is not an Activity; the fallback
        // intent uses the same three flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.putExtra("interests-title-list",titles);
        intent.putExtra("interests-url-list",urls);
        intent.putExtra("interests-category-title",aTitle);
        intent.putExtra("interests-selected-url",aSelectedUrl);


        // TRAVEL maps to 2, SHOPPING to 1 and every other category to 0, matched ignoring case
        // like the colours in onBindViewHolder.
        int tabStyle;

        if(aCategory.equalsIgnoreCase("TRAVEL"))
        {
            tabStyle = 2;
        }
        else if(aCategory.equalsIgnoreCase("SHOPPING"))
        {
            tabStyle= 1;
        }
        else
        {
            tabStyle = 0;
        }

        intent.putExtra("interests-tab-style",tabStyle);

        boolean notInForeground = !Utils.isAppInForeground(iContext);
        // Because && binds tighter than ||, the broadcast goes out when the app is not in the
        // foreground, or when GingerCandidateView.iPackageName is set and differs from this
        // package. It is sent before the activity starts.
        if (notInForeground || (GingerCandidateView.iPackageName != null) && !(GingerCandidateView.iPackageName.equals(iContext.getPackageName())))
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
            LocalBroadcastManager.getInstance(iContext).sendBroadcast(broadcastIntent);
        }

        iContext.startActivity(intent);

    }

    private void startBrowserIntent(String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        iContext.startActivity(browserIntent);

    }

    private void showSideMenu(View parentView, final List<InterestActionObject> interestActionObjectList, final String title)
    {
        // Built on the application context and not focusable. The touch interceptor dismisses it
        // when a touch lands outside, and setOutsideTouchable(true) lets those touches reach it.
        final PopupWindow popupWindow = new PopupWindow(iContext.getApplicationContext());
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout menuLayout = new FrameLayout(iContext);

        // Inflating with menuLayout as root attaches the layout and returns menuLayout itself, so
        // view and menuLayout are one view. The height read at showAsDropDown therefore comes from
        // the later measure, taken after the rows are added.
        final View view = iLayoutInflater.inflate(R.layout.interests_side_menu, menuLayout);
        view.measure(0,0);

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.sideMenuLinearLayout);

        // Starts at index 3 because the first three actions already show inline on the card.
        for(int i=3; i< interestActionObjectList.size(); i++)
        {
            final InterestActionObject interestActionObject = interestActionObjectList.get(i);

            TextView actionTextView = new TextView(iContext);
            actionTextView.setText(interestActionObject.title);
            actionTextView.setTextSize(Utils.getPixelsFromDps(iContext, 4));
            actionTextView.setTextColor(Color.WHITE);
            ViewUtils.setRippleEffectBackground(actionTextView);

            final String url = interestActionObject.url;

            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the web view with this action's URL and this action's own category,
                    // which picks the tab style, then closes the menu.
                    startBrowserIntent(interestActionObjectList, interestActionObject.url, interestActionObject.category, title);

                    popupWindow.dismiss();
                }
            });

            // 8 dp on three sides and 50 dp on the right, converted to pixels.
            actionTextView.setPadding(Utils.getPixelsFromDps(iContext, 8), Utils.getPixelsFromDps(iContext, 8), Utils.getPixelsFromDps(iContext, 50),Utils.getPixelsFromDps(iContext, 8));

            linearLayout.addView(actionTextView);
        }


        popupWindow.setContentView(menuLayout);
        // A measure spec of zero is UNSPECIFIED with size zero, so this yields the wrap-content
        // size of the filled menu.
        menuLayout.measure(0, 0);

        int location[] = new int[2];


        if(location != null && location.length>0)
        {
            parentView.getLocationInWindow(location);
            final int locationX = location[0] - parentView.getWidth();
            final int locationY = location[1] - parentView.getHeight();

            // A drop-down puts the menu's top at the icon's bottom, and the negative offset of the
            // menu's own height lifts it so its bottom lines up with the icon's bottom. Example: a
            // 300 px menu is drawn 300 px higher.
            popupWindow.showAsDropDown(parentView,0,-view.getMeasuredHeight());
        }

    }


    /**
     * picUrl must be non-null, as Uri.parse rejects null; the drawee view then fetches and shows
     * the image itself.
     */
    private void loadImageFromUrl(String imageUrl, SimpleDraweeView cardImage)
    {

        Uri uri = Uri.parse(imageUrl);
        cardImage.setImageURI(uri);

    }


    /**
     * Notifies the RecyclerView only when the value changes, so repeated calls with the same value
     * do nothing.
     */
    public void setEmpty(boolean aEmpty)
    {
        if(iSetEmpty != aEmpty)
        {
            iSetEmpty = aEmpty;

            notifyDataSetChanged();
        }
    }

}
