package com.dalvaBex.printer.views.launcher;

import app.curve.BezierEvaluator;
import app.curve.DimensionUtil;
import app.curve.PathBuilder;
import app.curve.PathPoint;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dalvaBex.printer.R;

public class  LauncherView extends RelativeLayout {

    PathBuilder pathLeft;
    PathBuilder pathMidLeft;
    PathBuilder pathMidRight;
    PathBuilder pathRight;
    private int viewWidth;
    private int viewHeight;
    private int bottomMargin = DimensionUtil.dpToPx(getContext(), 80);

    ImageView localImageOne;
    ImageView localImageTwo;
    ImageView remoteImageOne;
    ImageView remoteImageTwo;

    AnimatorSet remoteImageOneSet;
    AnimatorSet localImageOneSet;
    AnimatorSet remoteImageTwoSet;
    AnimatorSet localImageTwoSet;

    public LauncherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Animate an ImageView along a Path object, while scaling and fading out.
     *
     * @param objectAnimator The ObjectAnimator that will move the ImageView along the Path
     * @param imageView      The ImageView to animate
     */
    private void addPulseAnimation(ObjectAnimator objectAnimator, final ImageView imageView) {
        // Create a ValueAnimator to scale and fade the ImageView
        ValueAnimator valueAnimatorScale = ValueAnimator.ofFloat(1f, 1000f);
        // The pulse starts 1000 ms in and runs 1800 ms, so it ends at 2800 ms, 200 ms after the
        // 2600 ms move; the view is removed only then.
        valueAnimatorScale.setDuration(1800);
        valueAnimatorScale.setStartDelay(1000);
        valueAnimatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();

                // Create a value between 1 and 0.5, which will be used to fade out the ImageView
                float alpha = 1 - animatedValue / 2000;

                // Get the max scale for this ImageView, based on which one we're currently animating
                float scaleFactor = getScaleFactor(imageView) - 1;

                float scaleThisFrame;

                // The pulse peaks at 500, where the scale is the full factor. For remoteImageOne
                // (factor 3): 250 gives 1 + 0.5 * 2 = 2, 500 gives 3, and 1000 gives 1 again.
                if (animatedValue <= 500) {
                    // If we've only animated halfway, scale the View up

                    scaleThisFrame = 1 + (animatedValue / 500) * scaleFactor;
                } else {
                    // Past halfway, scale the View back down

                    scaleThisFrame = 1 + (1000 - animatedValue) / 500 * scaleFactor;
                }

                // Scale and fade the ImageView
                imageView.setScaleX(scaleThisFrame);
                imageView.setScaleY(scaleThisFrame);
                imageView.setAlpha(alpha);
            }
        });

        // Remove the ImageView when the animation ends
        valueAnimatorScale.addListener(new RemoveViewListener(imageView));

        // Sets are matched to views by identity; a view that is none of the four gets no set and
        // is never started.
        if (imageView == remoteImageOne) {
            remoteImageOneSet = new AnimatorSet();
            remoteImageOneSet.playTogether(objectAnimator, valueAnimatorScale);
        }
        if (imageView == localImageTwo) {
            localImageTwoSet = new AnimatorSet();
            localImageTwoSet.playTogether(objectAnimator, valueAnimatorScale);
        }
        if (imageView == localImageOne) {
            localImageOneSet = new AnimatorSet();
            localImageOneSet.playTogether(objectAnimator, valueAnimatorScale);
        }
        if (imageView == remoteImageTwo) {
            remoteImageTwoSet = new AnimatorSet();
            remoteImageTwoSet.playTogether(objectAnimator, valueAnimatorScale);
        }

    }

    /**
     * @param targetView the ImageView we're currently animating
     * @return the max scale factor for the ImageView
     */
    private float getScaleFactor(ImageView targetView) {
        if (targetView == remoteImageOne) {
            return 3;
        } else if (targetView == localImageOne) {
            return 2;
        } else if (targetView == remoteImageTwo) {
            return 4.5f;
        } else if (targetView == localImageTwo) {
            return 3.5f;
        }
        // Any other view falls back to the same maximum as localImageOne.
        return 2;
    }

    private void addImageViews() {
        // All four ImageViews have the same LayoutParameters
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance is shared by all four views, so changing it moves every image.
        layoutParams.addRule(CENTER_HORIZONTAL, TRUE);
        layoutParams.addRule(CENTER_VERTICAL, TRUE);
        layoutParams.setMargins(0, 0, 0, bottomMargin);

        ///Mid Left Image
        localImageOne = new ImageView(getContext());
        localImageOne.setLayoutParams(layoutParams);
        localImageOne.setImageResource(R.drawable.launcher_local_one);
        addView(localImageOne);

        ///Mid Right Image
        remoteImageTwo = new ImageView(getContext());
        remoteImageTwo.setLayoutParams(layoutParams);

        Glide.with(getContext()).load(R.mipmap.launcher_remote_two).centerCrop()
                .into(remoteImageTwo);
        addView(remoteImageTwo);

        localImageTwo = new ImageView(getContext());
        localImageTwo.setLayoutParams(layoutParams);
        localImageTwo.setImageResource(R.drawable.launcher_local_two);
        addView(localImageTwo);

        remoteImageOne = new ImageView(getContext());
        remoteImageOne.setLayoutParams(layoutParams);
        Glide.with(getContext()).load(R.mipmap.launcher_remote_one).centerCrop()
                .into(remoteImageOne);

        // Views added later draw on top, so remoteImageOne sits above the other three.
        addView(remoteImageOne);

        animateAlongPath(remoteImageOne, pathLeft);
        animateAlongPath(localImageOne, pathMidLeft);
        animateAlongPath(remoteImageTwo, pathMidRight);
        animateAlongPath(localImageTwo, pathRight);
    }

    private void initPaths() {
        pathLeft = new PathBuilder();
        pathLeft.addMoveTo(0, 0);
        // Each path first slides sideways to its fifth of the width, measured from the centre. For
        // width 1000 the offsets are -300, -100, 100 and 300. It then curves to (0,
        // -bottomMargin).
        pathLeft.addLineTo(viewWidth / 5 - viewWidth / 2, 0);
        // Integer division truncates before multiplying: with height 1000, viewHeight / 3 * 2 is
        // 666, not 667.
        pathLeft.addCubicTo(-700, -viewHeight / 2, viewWidth / 3 * 2, -viewHeight / 3 * 2, 0, -bottomMargin);

        pathMidLeft = new PathBuilder();
        pathMidLeft.addMoveTo(0, 0);
        pathMidLeft.addLineTo(viewWidth / 5 * 2 - viewWidth / 2, 0);
        pathMidLeft.addCubicTo(-300, -viewHeight / 2, viewWidth, -viewHeight / 9 * 5, 0, -bottomMargin);

        pathMidRight = new PathBuilder();
        pathMidRight.addMoveTo(0, 0);
        pathMidRight.addLineTo(viewWidth / 5 * 3 - viewWidth / 2, 0);
        pathMidRight.addCubicTo(300, viewHeight, -viewWidth, -viewHeight / 9 * 5, 0, -bottomMargin);

        pathRight = new PathBuilder();
        pathRight.addMoveTo(0, 0);
        pathRight.addLineTo(viewWidth / 5 * 4 - viewWidth / 2, 0);
        pathRight.addCubicTo(700, viewHeight / 3 * 2, -viewWidth / 2, viewHeight / 2, 0, -bottomMargin);


    }


    /**
     * Animate the ImageView along a Path object
     */
    private void animateAlongPath(ImageView imageView, PathBuilder path) {
        // Create the ObjectAnimator to move the ImageView along the Path
        ObjectAnimator anim = ObjectAnimator.ofObject(new ImageTarget(imageView),
                "fabLoc",
                new BezierEvaluator(),
                path.getPoints().toArray());

        // The property name is resolved by reflection on the ImageTarget, so it must stay in step
        // with the setter name there.
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(2600);

        // Add a scale/fade animation
        addPulseAnimation(anim, imageView);
    }

    public void startAnimations() {

        // Clears images left from an earlier run before new ones are built in the same places.
        removeAllViews();
        addImageViews();

        // The sets only exist after addImageViews. The paths are built in onMeasure, so this must
        // run after the view has been measured, or the null paths throw.
        remoteImageOneSet.start();
        remoteImageTwoSet.start();
        localImageOneSet.start();
        localImageTwoSet.start();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // This runs on every measure pass, so the paths follow the latest size, but animators
        // already built keep the points they were given.
        initPaths();

    }

    /**
     * Use ImageTarget as a proxy to be able to animate ImageView objects along a Path
     */
    public class ImageTarget {
        private final ImageView view;

        public ImageTarget(ImageView view) {
            this.view = view;
        }

        /** The animator's "fabLoc" property: moves the image by the point on the path. */
        public void setFabLoc(PathPoint newLoc) {
            view.setTranslationX(newLoc.getX());
            view.setTranslationY(newLoc.getY());
        }
    }

    private class RemoveViewListener extends AnimatorListenerAdapter {
        private View view;
        public RemoveViewListener(View targetView){
            view = targetView;
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            LauncherView.this.removeView(view);
        }
    }
}
