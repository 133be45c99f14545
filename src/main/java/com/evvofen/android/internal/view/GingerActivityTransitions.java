/*
 * Provides static helpers for a circular-reveal transition between two activities on Lollipop and
 * later. The source side stores a flag and start coordinates in intent extras, then starts the
 * activity with scene-transition options. The destination reads those extras, hides its views, and
 * hooks its window enter transition to grow a reveal from that point. It also installs an Explode
 * return transition that shrinks the reveal again. Before Lollipop, the helpers fall back to a
 * plain startActivity or return false.
 */
package com.evvofen.android.internal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.transition.Explode;
import android.transition.Transition;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;

import com.evvofen.android.internal.utils.Utils;

public class GingerActivityTransitions
{
    public static final int TRANSITION_REVEAL_DURATION_OUT = 250;
    public static final int TRANSITION_REVEAL_DURATION_IN = 200;
    /**
     * Extra pixels added to the final reveal radius so the circle fully covers the container.
     */
    public static final int TRANSITION_RADIOUS_COMPENSATION = 500;
    /**
     * Pixels subtracted from the start Y for the closing reveal only.
     */
    public static final int TRANSITION_Y_COMPENSATION = 650;

    public static final int TRANSITION_REVEAL_DEST_DELAY = 1000;
    public static final int TRANSITION_REVEAL_SRC_DELAY = 1000;

    /**
     * Only reports whether the device runs Lollipop or later; no setup is done.
     */
    private static boolean setUpRevealActivityTransitionSrc(Activity aActivity)
    {
        if (!Utils.isOnLollipop())
        {
            return false;
        }

        return true;
    }

    public static void startActivityWithRevealTransitionAtSrc(Activity aActivity, Intent aIntent, int aStartX, int aStartY)
    {
        if (!Utils.isOnLollipop())
        {
            aActivity.startActivity(aIntent);
        }
        else
        {
            setUpRevealActivityTransitionSrc(aActivity);

            // Scene-transition options are what make the destination window run its enter and
            // return transitions.
            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(aActivity);
            // These extra keys must match the ones read in
            // startActivityWithRevealTransitionAtDest.
            aIntent.putExtra("startTransitionFlag", true);
            aIntent.putExtra("startAnimationX", aStartX);
            aIntent.putExtra("startAnimationY", aStartY);

            aActivity.startActivity(aIntent, options.toBundle());
        }
    }

    public static void startActivityWithRevealTransitionAtSrc(Activity aActivity, Intent aIntent, View aStartView)
    {
        if (Utils.isOnLollipop() && aStartView != null)
        {
            int[] locArray = new int[2];
            aStartView.getLocationOnScreen(locArray);
            // Start point is the view's horizontal center, one view height above its top on
            // screen. For example, a 200x50 view at (100, 800) gives (200, 750).
            final int startX = locArray[0] + aStartView.getWidth() / 2;
            final int startY = locArray[1] - aStartView.getHeight();
            Log.d("Transition", "startX: " + startX);
            Log.d("Transition", "startY: " + startY);
            startActivityWithRevealTransitionAtSrc(aActivity, aIntent, startX, startY);
        }
        else
        {
            aActivity.startActivity(aIntent);
        }
    }

    /**
     * Call from the destination activity. Returns true only when the intent carries the flag, and
     * in that case aTransitionContainer must be non-null because it is hidden here before the
     * reveal.
     */
    public static boolean startActivityWithRevealTransitionAtDest(Activity aActivity, Intent aIntent, View aStartView, View aTransitionContainer)
    {
        if (!Utils.isOnLollipop())
        {
            return false;
        }

        if (aStartView == null || aIntent == null)
        {
            return false;
        }

        boolean startTransition = aIntent.getBooleanExtra("startTransitionFlag", false);

        if (startTransition)
        {
            final int startX = aIntent.getIntExtra("startAnimationX", 0);
            final int startY = aIntent.getIntExtra("startAnimationY", 0);
            aTransitionContainer.setVisibility(View.INVISIBLE);
            aStartView.setVisibility(View.INVISIBLE);
            setUpRevealActivityTransitionDest(aActivity, aTransitionContainer, aStartView, startX, startY);
        }

        return startTransition;
    }

    private static void setUpRevealActivityTransitionDest(Activity aActivity, final View aTransitionContainer, final View aView, final int aStartX, final int aStartY)
    {

        final Transition enterTransition = aActivity.getWindow().getEnterTransition();
        final Transition.TransitionListener enterListener = new Transition.TransitionListener()
        {
            @Override
            public void onTransitionStart(Transition transition)
            {
                animateRevealShow(aView, aTransitionContainer, aStartX, aStartY);
            }

            @Override
            public void onTransitionEnd(Transition transition)
            {
                // The listener removes itself after the first enter, so the reveal runs once.
                enterTransition.removeListener(this);
            }

            @Override
            public void onTransitionCancel(Transition transition)
            {

            }

            @Override
            public void onTransitionPause(Transition transition)
            {

            }

            @Override
            public void onTransitionResume(Transition transition)
            {

            }
        };
        enterTransition.addListener(enterListener);
        // Explode plays on the way back, and its start triggers the shrinking reveal.
        final Transition returnTransition = new Explode();
        returnTransition.setDuration(TRANSITION_REVEAL_DURATION_OUT);
        aActivity.getWindow().setReturnTransition(returnTransition);

        returnTransition.addListener(new Transition.TransitionListener()
        {
            @Override
            public void onTransitionStart(Transition transition)
            {
                animateRevealHide(aView, aTransitionContainer, aStartX, aStartY - TRANSITION_Y_COMPENSATION);
            }

            @Override
            public void onTransitionEnd(Transition transition)
            {
            }

            @Override
            public void onTransitionCancel(Transition transition)
            {

            }

            @Override
            public void onTransitionPause(Transition transition)
            {

            }

            @Override
            public void onTransitionResume(Transition transition)
            {

            }
        });

    }

    /**
     * Grows a circle in the container from radius 0 to its larger side plus 500. The content view
     * stays invisible until the circle ends, then fades in from alpha 0 to 1 over 200 ms.
     */
    @SuppressLint("NewApi")
    private static void animateRevealShow(final View viewRoot, final View aTransitionContainer, final int startX, final int startY)
    {
        Log.d("Transition", "animateRevealShow() called with: " + "viewRoot = [" + viewRoot + "]");

        int cx = startX;
        int cy = startY;

        int finalRadius = Math.max(aTransitionContainer.getWidth(), aTransitionContainer.getHeight());
        aTransitionContainer.setVisibility(View.VISIBLE);
        Animator anim = ViewAnimationUtils.createCircularReveal(aTransitionContainer, cx, cy, 0, finalRadius + TRANSITION_RADIOUS_COMPENSATION);
        viewRoot.setVisibility(View.INVISIBLE);

        anim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                viewRoot.setAlpha(0);
                viewRoot.setVisibility(View.VISIBLE);
                viewRoot.animate().alpha(1).setDuration(TRANSITION_REVEAL_DURATION_IN);
            }
        });

        anim.setDuration(TRANSITION_REVEAL_DURATION_IN);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
    }

    /**
     * Shrinks a circle from the container's width to 0 while fading the content out over 250 ms,
     * and hides the container when done.
     */
    private static void animateRevealHide(final View viewRoot, final View aTransitionContainer, final int startX, final int startY)
    {

        int cx = startX;
        int cy = startY;

        int initialRadius = aTransitionContainer.getWidth();
        Animator anim = ViewAnimationUtils.createCircularReveal(aTransitionContainer, cx, cy, initialRadius, 0);

        anim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                viewRoot.animate().alpha(0).setDuration(TRANSITION_REVEAL_DURATION_OUT);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                aTransitionContainer.setVisibility(View.INVISIBLE);

            }
        });

        anim.setDuration(TRANSITION_REVEAL_DURATION_OUT);
        anim.start();
    }
}
