/*
 * Shows a dialog pinned to the bottom of the window, with a title, an adapter-backed list and up
 * to three buttons. The list switches between a collapsed height and an expanded height. The
 * collapsed height is two rows or the whole list, whichever is smaller; the expanded height is the
 * whole list, capped by the window height. The list's touch listener follows vertical drags
 * through moveSheet, which always runs calcCurrentHeight before applyDimens, because the two share
 * mListHeight and mOldListHeight. On release, the sheet snaps to expanded or collapsed by the last
 * drag direction, and short taps are turned into item clicks by hand.
 */
package com.evvofen.android.internal.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvofen.android.internal.R;

public class BottomSheetUniversal extends Dialog
{
    private static String TAG = BottomSheetUniversal.class.getSimpleName();
    /**
     * Animation length in milliseconds for height changes larger than NOT_ANIMATED_DELTA.
     */
    private static int ANIMATION_DURATION = 300;
    /**
     * Pixel threshold used twice: a touch that moves less than this counts as a tap, and a height
     * change this small is applied without animation.
     */
    private static int NOT_ANIMATED_DELTA = 20;

    private LinearLayout mLayout;
    private ListView     mListView;
    /**
     * Changed only when a drag is released; it picks the maximum height over the minimum.
     */
    private boolean      mExpanded = false;
    
    /**
     * Target list height in pixels; it starts at 1 so the first applyDimens animates up from
     * almost nothing.
     */
    private int          mListHeight;
    /**
     * Height before the latest calcCurrentHeight, kept so applyDimens can compute the change and
     * animate from it.
     */
    private int          mOldListHeight;
    /**
     * Full list height as reported by the adapter, plus the list's vertical padding; this is the
     * expanded height unless the window is shorter.
     */
    private int          mItemsSummaryHeight;

    /**
     * Button labels by index; the same index selects the view in mButtonIds and is passed to
     * ButtonClickListener.btnClick.
     */
    private String[] mButtons = new String[3];
    private final int[] mButtonIds = { R.id.butt1, R.id.butt2, R.id.butt3 };
    
    private DisplayMetrics mDisplayMetrics;

    private int mTwoItemsHeight;
    private ItemSelectedListener mListener;
    private ButtonClickListener  mButtonClickListener;
    private BottomSheetAdapter mAdapter;

    public BottomSheetUniversal(Context ctx, String title, ItemSelectedListener clickListener, String button1, String button2, String button3, ButtonClickListener aButtonClickListener, BottomSheetAdapter adapter) 
    {
        super(ctx);
        mButtons[0]         = button1;
        mButtons[1]         = button2;
        mButtons[2]         = button3;
        mButtonClickListener = aButtonClickListener;
        mListener           = clickListener;
        mAdapter            = adapter;
        mDisplayMetrics     = ctx.getResources().getDisplayMetrics();
        mListHeight          = 1;
        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Window window = getWindow();
        
        // Transparent window background, so only the layout's own views are drawn.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the window to the bottom edge and stretches it across the full width.
        wlp.gravity = Gravity.FILL_HORIZONTAL | Gravity.BOTTOM;
        window.setAttributes(wlp);
        
        setContentView(R.layout.bottom_sheet_layout_universal);

        TextView titleView = (TextView) findViewById(R.id.title);
        if (title != null)
        {
            titleView.setText(title);
        }
        
        LinearLayout bottom = (LinearLayout)findViewById(R.id.bottom_layout);
        // With no labels at all the whole button bar is hidden; otherwise addButton skips each
        // null label individually.
        if (button1 == null && button2 == null && button3 == null)
        {
            bottom.setVisibility(View.GONE);
        }
        else
        {
            for (int i = 0; i < mButtons.length; i++)
            {
                addButton(i, mButtons[i]);
            }
        }
        
        mLayout   = (LinearLayout) findViewById(R.id.popup_layout);
        mListView = (ListView) findViewById(R.id.app_list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);
        // Padding is added to the adapter-reported heights further down so the computed sizes
        // include it.
        int listPaddings = mListView.getPaddingBottom() + mListView.getPaddingTop();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) 
            {
                // Marks the row as selected and refreshes the rows so isSelected reflects it,
                // before notifying the listener with the same position.
                mAdapter.setSelectedItem(position);
                mAdapter.notifyDataSetChanged();
                mListener.itemClick(position);
            }
            
        });
        mListView.setOnTouchListener(new View.OnTouchListener() {
            
            // Touch state for one gesture: raw Y at the down event, raw Y of the previous move,
            // and whether that move went upward (toward a smaller Y).
            private boolean mDownTouch = false;
            private float mStartY = -1;
            private float mMoveY = -1;
            private boolean mDirectionUp = true;
            // Top padding, compared with the first child's top to tell whether the list is
            // scrolled fully to the top.
            int mListPadding = mListView.getPaddingTop();
            
            // Returns false when the sheet itself should move: when the sheet is collapsed, or
            // when the drag is downward or zero while the first row sits at the top edge.
            // Otherwise the event goes to the ListView's own scrolling and its result is returned.
            // So an expanded sheet scrolls its list until the list reaches the top, and only then
            // shrinks.
            private boolean checkIfScrollable(float deltaY, View v, MotionEvent event)
            {                
                View child = mListView.getChildAt(0); 
                if (!mExpanded || (deltaY >= 0 && 
                        mListView.getFirstVisiblePosition() == 0 &&
                        ( child == null ||
                          child.getTop() == mListPadding)))
                {
                    return false;
                }
                else
                {
                    return v.onTouchEvent(event);   
                }
            }
            
            public boolean onTouch(View v, MotionEvent event) 
            {
                int action = event.getAction(); 
                boolean rv = true;
                switch (action) 
                {
                    // Down is consumed here and never passed to the list, so the list cannot
                    // detect taps itself; the release branch below makes up for that.
                    case MotionEvent.ACTION_DOWN:
                        mDownTouch = true;
                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mDownTouch)
                        {
                            mDownTouch = false;
                            float currY = event.getRawY();
                            float deltaY = currY - mStartY;
                            // A release within 20 px of the start is treated as a tap on the row
                            // under the finger.
                            if (Math.abs(deltaY) < NOT_ANIMATED_DELTA)
                            {
                                if (v != null)
                                {
                                    // try to perform click
                                    int firstPos = mListView.getFirstVisiblePosition();
                                    View child = mListView.getChildAt(0);
                                    if (child != null)
                                    {
                                        // getY is relative to the list view, so it can be compared
                                        // directly with the child's top.
                                        float y = event.getY();
                                        
                                        int itemHeight = child.getHeight();
                                        // Row index assumes equal row heights. For example, y=130,
                                        // top=10 and height=60 give two rows past the first visible
                                        // one. The result is then clamped to 0..count-1.
                                        int pos = firstPos + (int) ((y - child.getTop()) / itemHeight);
                                        if (pos >= mAdapter.getCount())
                                        {
                                            pos = mAdapter.getCount()-1;
                                        }
                                        else if (pos < 0) pos = 0;
                                       
                                        // A null view is allowed here; this call reaches the
                                        // OnItemClickListener set above.
                                        mListView.performItemClick(null,pos,0);
                                    }
                                }
                            }
                            
                            // After a tap the release still reaches moveSheet; with a nonzero
                            // delta, mDirectionUp decides the snapped state.
                            if (checkIfScrollable(deltaY, v, event))
                            {
                                break;
                            }
                            // correctPosition true discards the drag distance: the sheet snaps to
                            // expanded if the last move went up, and otherwise to collapsed.
                            moveSheet((int)deltaY, true, mDirectionUp);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currY = event.getRawY();
                        // The first move of a gesture compares against -1 (or the previous
                        // gesture's last Y), so its direction may not be meaningful.
                        mDirectionUp = currY < mMoveY; 
                        mMoveY = currY;
                        float deltaY = currY - mStartY;
                        if (Math.abs(deltaY) < NOT_ANIMATED_DELTA)
                        {
                            break;
                        }
                        if (checkIfScrollable(deltaY, v, event))
                        {
                            break;
                        }
                        
                        // While dragging, the height follows the finger from the current state's
                        // base height and is clamped, without changing mExpanded.
                        moveSheet((int)deltaY, false, false);
                        break;
                    default:
                        // Other actions, such as cancel, get the list's default handling.
                        rv = v.onTouchEvent(event);
                        break;
                }
                
                return rv;
            }
        });
        mItemsSummaryHeight = mAdapter.getListHeight(mDisplayMetrics) + listPaddings;
        mTwoItemsHeight = mAdapter.getTwoItemsHeight(mDisplayMetrics) + listPaddings;
        // mExpanded is false here, so the initial target is the collapsed height; onCreate applies
        // it.
        calcCurrentHeight(0,false, false);
        
        // Tapping the frame around the sheet dismisses the dialog.
        findViewById(R.id.bottom_sheet_frame).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) 
            {
                dismiss();
            }
        });
    }
    
    private void moveSheet(int deltaY,boolean correctPosition, boolean directionUp)
    {
        calcCurrentHeight(deltaY,correctPosition,directionUp);
        applyDimens();
    }

    /**
     * Null labels leave the button untouched and without a listener; a click reports index i, from
     * 0 to 2.
     */
    private void addButton(final int i,String title)
    {
        if (title != null)
        {
            Button butt = (Button)findViewById(mButtonIds[i]);
            butt.setText(title);
            butt.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    if (mButtonClickListener != null)
                    {
                        mButtonClickListener.btnClick(i);
                    }
                    
                }
            });
        }
    }
    
    /**
     * Looks up the button under mLayout, so it works only after the constructor has run; aIndex
     * must be 0 to 2.
     */
    public void setupButton(int aIndex,boolean aEnabled)
    {        
        Button butt = (Button)mLayout.findViewById(mButtonIds[aIndex]);
        butt.setVisibility(View.VISIBLE);
        butt.setEnabled(aEnabled);
    }
    
    public void removeButton(int aIndex)
    {
        Button butt = (Button)mLayout.findViewById(mButtonIds[aIndex]);
        butt.setVisibility(View.GONE);
    }

    /**
     * Computes mListHeight from the state and a drag offset, saving the previous value for
     * applyDimens. Minimum is min(two rows, whole list); maximum is the decor view height capped
     * at the whole list.
     */
    private void calcCurrentHeight(int deltaY,boolean correctPosition, boolean directionUp)
    {
        int minHeight = mTwoItemsHeight < mItemsSummaryHeight ? mTwoItemsHeight : mItemsSummaryHeight;
        int maxHeight = getWindow().getDecorView().getHeight();
        if (maxHeight > mItemsSummaryHeight)
        {
            maxHeight = mItemsSummaryHeight;
        }
        // Release path: the direction sets the state and the offset is dropped, so the height
        // lands exactly on the minimum or maximum.
        if (deltaY != 0 && correctPosition)
        {
            mExpanded = directionUp;
            deltaY = 0;
        }
        mOldListHeight = mListHeight;
        if (mExpanded)
        {
            mListHeight = maxHeight;
        }
        else
        {
            mListHeight = minHeight;
        }
        // A drag moves the base height by the finger offset. For example, collapsed at 200 with a
        // maximum of 600: deltaY -150 (finger up) gives 350, and deltaY +50 gives 150, clamped to
        // 200.
        if (deltaY != 0)
        {
            mListHeight -= deltaY;
            if (mListHeight < minHeight)
            {
                mListHeight = minHeight;
            }
            else if (mListHeight > maxHeight)
            {
                mListHeight = maxHeight;
            }
        }
    }
    
    /**
     * Moves the list from mOldListHeight to mListHeight, directly when the change is at most 20 px
     * and otherwise through a 300 ms decelerating animation.
     */
    private void applyDimens()
    {
        final int delta = mListHeight - mOldListHeight;
        if (delta != 0)
        {
            // Stops any resize still running so two animations do not write the height at once.
            mListView.clearAnimation();
            if (Math.abs(delta) <= NOT_ANIMATED_DELTA)
            {
                mListView.getLayoutParams().height = mListHeight;
                mListView.requestLayout();
            }
            else
            {
                // Resets to the old height first so the animation starts from where the sheet was.
                mListView.getLayoutParams().height = mOldListHeight;
                mListView.requestLayout();
                Animation anim = new Animation()
                {
                    private int mInitialHeight;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t)
                    {
                        // Interpolates from the height captured in initialize. For example, from
                        // 200 to 500 (delta 300) at an interpolated time of 0.5, the height is
                        // 350.
                        int newHeight = mInitialHeight + (int)(delta * interpolatedTime) ;
                        mListView.getLayoutParams().height = newHeight;
                        mListView.requestLayout();
                    }
                    
                    @Override
                    public void initialize(int width, int height, int parentWidth, int parentHeight) 
                    {
                        super.initialize(width, height, parentWidth, parentHeight);
                        // Receives the view's height when the animation starts, which the line
                        // above has set to the old height.
                        mInitialHeight = height;
                    }
    
                    @Override
                    public boolean willChangeBounds() 
                    {
                        return true;
                    }
                };
                anim.setDuration(ANIMATION_DURATION);
                anim.setInterpolator(new DecelerateInterpolator(2.f));
                mListView.startAnimation(anim);
                Log.i(TAG, "Animation has started");
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Applies the height set in the constructor; coming from the initial 1 px it usually
        // animates open.
        applyDimens();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        // Darkens the content behind at half strength; the window itself fills the screen.
        params.dimAmount = 0.5f;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }
    
    public static interface ItemSelectedListener
    {
        /**
         * Receives the adapter position of the clicked row.
         */
        public void itemClick(int position);
    }

    public static interface ButtonClickListener
    {
        /**
         * Receives the button index, from 0 to 2.
         */
        public void btnClick(int i);    
    }

    /**
     * Base adapter for the sheet: subclasses supply rows and count, and report the pixel height of
     * the whole list and of its first two rows. It keeps the selected position, with -1 meaning
     * none.
     */
    public static abstract class BottomSheetAdapter extends BaseAdapter 
    {
        private int mSelectedItem = -1;

        public BottomSheetAdapter(Context context)
        {
            super();
        }
        public abstract int getListHeight(DisplayMetrics metrics);
        public abstract int getTwoItemsHeight(DisplayMetrics metrics);
        
        public void setSelectedItem(int selectedItem)
        {
            mSelectedItem = selectedItem;
        }
        
        public int getSelectedItem() 
        {
            return mSelectedItem;
        }

        protected boolean isSelected(int position)
        {
            return this.getSelectedItem() == position;
        }

        /**
         * Rows are handled only by position, so no item object or id is exposed.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
        
        /**
         * Click listener for views nested inside a row. When the view's grandparent is a ListView,
         * the click is forwarded as an item click. The view's tag must hold its position as an
         * Integer.
         */
        protected View.OnClickListener mViewsClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View view) 
            {
                if (view != null && view.getParent() != null && view.getParent().getParent() != null &&
                        (view.getParent().getParent() instanceof ListView))
                {
                    ListView listView = (ListView)view.getParent().getParent(); 
                    listView.performItemClick(view, (Integer)view.getTag(), 0);
                }
            }
        };

    }
}
