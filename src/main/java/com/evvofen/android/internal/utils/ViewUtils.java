package com.evvofen.android.internal.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;

import java.lang.reflect.Field;

/**
 * View helpers: backgrounds from drawables and keyboard themes, margins, layout callbacks, reveal
 * effects and screen sizes.
 */
public class ViewUtils {

	/**
	 * An animation listener that only needs the end.
	 */
	public static abstract class AnimationEndListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private static final long REVEAL_DURATION_MS = 300;

	public static void setBackground(View aView, Drawable aDrawable) {
		aView.setBackground(aDrawable);
	}

	public static void setBackground(View aView, Bitmap aBitmap) {
		aView.setBackground(new BitmapDrawable(aView.getResources(), aBitmap));
	}

	/**
	 * The drawable aName of the keyboard theme aProps, or of the selected theme when aProps is
	 * null.
	 */
	public static void setBackground(View aView, String aName, KBThemeProps aProps) {
		aView.setBackground(getThemeDrawable(aView, aName, aProps));
	}

	public static void setBackground(View aView, String aName) {
		setBackground(aView, aName, null);
	}

	public static void setBackgroundStates(View aView, String aNormal, String aPressed, KBThemeProps aProps) {
		aView.setBackground(getStatesDrawable(getThemeDrawable(aView, aNormal, aProps),
				getThemeDrawable(aView, aPressed, aProps), null, null, null));
	}

	/**
	 * aSelectedOrDisabled is shown while the view is selected or disabled.
	 */
	public static void setBackgroundStates(View aView, String aNormal, String aPressed, String aSelectedOrDisabled,
			KBThemeProps aProps) {
		Drawable third = getThemeDrawable(aView, aSelectedOrDisabled, aProps);
		aView.setBackground(getStatesDrawable(getThemeDrawable(aView, aNormal, aProps),
				getThemeDrawable(aView, aPressed, aProps), third, third, null));
	}

	private static Drawable getThemeDrawable(View aView, String aName, KBThemeProps aProps) {
		Context context = aView.getContext();
		KBThemeProps props = (aProps != null) ? aProps : ThemeProvider.getSelectedKeyboardThemeProps(context);
		return props.getDrawable(aName, context);
	}

	/**
	 * A drawable for the given states; null states are left out. aNormal is shown otherwise.
	 */
	public static StateListDrawable getStatesDrawable(Drawable aNormal, Drawable aPressed, Drawable aDisabled,
			Drawable aSelected, Drawable aFocused) {
		StateListDrawable states = new StateListDrawable();
		if (aPressed != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, aPressed);
		}
		if (aDisabled != null) {
			states.addState(new int[] { -android.R.attr.state_enabled }, aDisabled);
		}
		if (aSelected != null) {
			states.addState(new int[] { android.R.attr.state_selected }, aSelected);
		}
		if (aFocused != null) {
			states.addState(new int[] { android.R.attr.state_focused }, aFocused);
		}
		if (aNormal != null) {
			states.addState(new int[] {}, aNormal);
		}
		return states;
	}

	public static void setRippleBackground(ImageButton aButton) {
		setThemeAttrBackground(aButton, android.R.attr.selectableItemBackgroundBorderless);
	}

	public static void setRippleEffectBackground(View aView) {
		setThemeAttrBackground(aView, android.R.attr.selectableItemBackground);
	}

	private static void setThemeAttrBackground(View aView, int aAttr) {
		TypedArray a = aView.getContext().obtainStyledAttributes(new int[] { aAttr });
		aView.setBackground(a.getDrawable(0));
		a.recycle();
	}

	/**
	 * Margins of -1 keep their current value.
	 */
	public static void setLinearLayoutMargin(View aView, int aLeft, int aTop, int aRight, int aBottom) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) aView.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		setMargins(aView, params, aLeft, aTop, aRight, aBottom);
	}

	public static void setRelativeLayoutMargin(View aView, int aLeft, int aTop, int aRight, int aBottom) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) aView.getLayoutParams();
		if (params == null) {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		setMargins(aView, params, aLeft, aTop, aRight, aBottom);
	}

	private static void setMargins(View aView, ViewGroup.MarginLayoutParams aParams, int aLeft, int aTop, int aRight, int aBottom) {
		aParams.setMargins(aLeft == -1 ? aParams.leftMargin : aLeft, aTop == -1 ? aParams.topMargin : aTop,
				aRight == -1 ? aParams.rightMargin : aRight, aBottom == -1 ? aParams.bottomMargin : aBottom);
		aView.setLayoutParams(aParams);
	}

	/**
	 * Runs aRunnable once, just before aView is next drawn.
	 */
	public static void notifyWhenViewIsGoingToBeDrawn(final View aView, final Runnable aRunnable) {
		aView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				aView.getViewTreeObserver().removeOnPreDrawListener(this);
				aRunnable.run();
				return true;
			}
		});
	}

	/**
	 * Runs aRunnable once aView is attached and laid out: at once if it already is.
	 */
	public static void notifyWhenViewReadyInWindow(final View aView, final Runnable aRunnable) {
		if (aView.getWindowToken() != null && aView.getWidth() > 0) {
			aRunnable.run();
			return;
		}
		aView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (aView.getWindowToken() != null && aView.getWidth() > 0) {
					aView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					aRunnable.run();
				}
			}
		});
	}

	public static void removeFromParent(View aView) {
		if (aView != null) {
			ViewParent parent = aView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(aView);
			}
		}
	}

	/**
	 * The view's index in its parent, or -1 when it has none.
	 */
	public static int getChildIndex(View aView) {
		ViewParent parent = aView.getParent();
		return (parent instanceof ViewGroup) ? ((ViewGroup) parent).indexOfChild(aView) : -1;
	}

	/**
	 * Puts aView in a new FrameLayout. With aReplaceInParent the frame takes the view's place in
	 * its parent, with the view's layout params.
	 */
	public static FrameLayout wrapWithParent(View aView, boolean aReplaceInParent) {
		FrameLayout frame = new FrameLayout(aView.getContext());
		int index = getChildIndex(aView);
		if (aReplaceInParent && index != -1) {
			ViewGroup parent = (ViewGroup) aView.getParent();
			ViewGroup.LayoutParams params = aView.getLayoutParams();
			parent.removeView(aView);
			parent.addView(frame, index, params);
		} else {
			removeFromParent(aView);
		}
		frame.addView(aView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return frame;
	}

	/**
	 * Drops the images of aView and the views in it, so their bitmaps can be freed.
	 */
	public static void clearImages(View aView) {
		if (aView instanceof ImageView) {
			((ImageView) aView).setImageDrawable(null);
		}
		if (aView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) aView;
			for (int i = 0; i < group.getChildCount(); i++) {
				clearImages(group.getChildAt(i));
			}
		}
	}

	public static Bitmap getBitmapFromView(View aView) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, aView.getWidth()), Math.max(1, aView.getHeight()), Bitmap.Config.ARGB_8888);
		aView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The row view at aPosition: the shown one, or a new one from the adapter when it is off
	 * screen.
	 */
	public static View getListViewItemByPosition(ListView aListView, int aPosition) {
		int first = aListView.getFirstVisiblePosition();
		int last = first + aListView.getChildCount() - 1;
		if (aPosition < first || aPosition > last) {
			return aListView.getAdapter().getView(aPosition, null, aListView);
		}
		return aListView.getChildAt(aPosition - first);
	}

	public static int getScreenWidth(Context aContext) {
		return aContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context aContext) {
		return aContext.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * With aWithoutStatusBar, the status bar's height (shown over an activity) is left out.
	 */
	public static int getScreenHeight(boolean aWithoutStatusBar, Context aContext) {
		DisplayMetrics metrics = aContext.getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		if (aWithoutStatusBar && aContext instanceof Activity) {
			height -= Utils.getStatusbarHeight((Activity) aContext);
		}
		return height;
	}

	/**
	 * Asks the window manager not to animate the window's moves (a hidden flag; ignored where it
	 * does not exist).
	 */
	public static void addFlagNoMoveAnimation(WindowManager.LayoutParams aParams) {
		try {
			Field flags = WindowManager.LayoutParams.class.getField("privateFlags");
			Field noMove = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
			flags.setInt(aParams, flags.getInt(aParams) | noMove.getInt(null));
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Reveals aView in a growing circle from aFromRect (in screen coordinates), or hides it in a
	 * shrinking one with aConceal. Returns false where the effect is not available.
	 */
	public static boolean startCircularRevealEffect(Context aContext, final View aView, Rect aFromRect, final boolean aConceal) {
		return circularReveal(aView, aFromRect, aConceal, null);
	}

	/**
	 * Hides aView in a shrinking circle towards aToRect, then runs aOnEnd.
	 */
	public static boolean endCircularRevalEffect(View aView, Rect aToRect, Runnable aOnEnd) {
		return circularReveal(aView, aToRect, true, aOnEnd);
	}

	private static boolean circularReveal(final View aView, Rect aRect, final boolean aConceal, final Runnable aOnEnd) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || aRect == null || !aView.isAttachedToWindow()) {
			return false;
		}
		int[] location = new int[2];
		aView.getLocationOnScreen(location);
		int cx = aRect.centerX() - location[0];
		int cy = aRect.centerY() - location[1];
		float radius = (float) Math.hypot(Math.max(cx, aView.getWidth() - cx), Math.max(cy, aView.getHeight() - cy));
		Animator animator = ViewAnimationUtils.createCircularReveal(aView, cx, cy, aConceal ? radius : 0, aConceal ? 0 : radius);
		animator.setDuration(REVEAL_DURATION_MS);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (aConceal) {
					aView.setVisibility(View.INVISIBLE);
				}
				if (aOnEnd != null) {
					aOnEnd.run();
				}
			}
		});
		aView.setVisibility(View.VISIBLE);
		animator.start();
		return true;
	}
}
