/*
 * Draws a set of drawables that drift across the view while turning, each with its own random
 * direction, size, speed, drift, start delay and alpha. The setters only store settings;
 * startMovingAnimation reads them, picks the random values for each object and fills two
 * index-aligned lists: coords holds each object's start point, and animatedDrawables holds the
 * drawable with its rotate and translate animations. onDraw shifts the canvas to each start point,
 * lets the object draw itself, and asks for another frame while coords is set.
 * startMovingAnimationWhenPossible waits for a measured size first, and stopMovingAnimation
 * cancels the objects and clears both lists, which ends the redraw loop.
 */
package com.fenlador.commons.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings("unused")
public class AnimatedDrawablesView extends View {

    /**
     * Source pictures, each object picking one at random; the list must be non-empty when
     * objectsCount is above zero, since nextInt(drawables.size()) needs a positive bound.
     */
    protected List<Drawable> drawables = null;
    protected int objectsCount = 0;
    /**
     * Maximum relative size change: 0 keeps pictures at their size, and 0.3 scales each bitmap
     * picture by a factor between 0.7 and 1.3.
     */
    protected float resizeFactor = 0;
    /**
     * Multiplied by the travelled view dimension to bound the random start delay in ms: 15 with a
     * 1000 px tall view gives delays of 0 to 14999 ms for vertical moves. Must be positive, as the
     * product becomes a nextInt bound.
     */
    protected int waitBeforeMovingCoefficient = 15;
    protected AnimatedDrawablesViewDirection direction = AnimatedDrawablesViewDirection.DOWN;
    /**
     * Alpha is drawn from minDrawableAlpha up to maxDrawableAlpha - 1; when the two are equal
     * every object gets exactly that value, 255 by default.
     */
    protected int minDrawableAlpha = 255;
    protected int maxDrawableAlpha = 255;
    /**
     * Scales the sideways drift reached at the end of each crossing; 0 gives straight paths.
     */
    protected float lateralFactor = 1;
    /**
     * Scales each crossing's duration, so values above 1 slow objects down and values below 1
     * speed them up.
     */
    protected float speedFactor = 1;

    /**
     * Rebuilt by startMovingAnimation; index i matches coords[i].
     */
    protected ArrayList<AnimateDrawable> animatedDrawables = new ArrayList<>();
    /**
     * Start point {x, y} of each object in view pixels; null means no animation is running and
     * onDraw draws nothing.
     */
    protected int[][] coords = null;

    public AnimatedDrawablesView(Context context) {
        super(context);
    }

    public AnimatedDrawablesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedDrawablesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Get displayed drawables
     */
    public List<Drawable> getDrawables() {
        return drawables;
    }

    /**
     * Set displayed drawables
     */
    public void setDrawables(List<Drawable> drawables) {
        this.drawables = drawables;
    }

    /**
     * Get displayed objects count
     */
    public int getObjectsCount() {
        return objectsCount;
    }

    /**
     * Set displayed objects count
     */
    public void setObjectsCount(int objectsCount) {
        this.objectsCount = objectsCount;
    }

    /**
     * Get displayed objects resize factor
     */
    public float getResizeFactor() {
        return resizeFactor;
    }

    /**
     * Set displayed objects resize factor
     */
    public void setResizeFactor(float resizeFactor) {
        this.resizeFactor = resizeFactor;
    }

    /**
     * Get movement waiting coefficient
     */
    public int getWaitBeforeMovingCoefficient() {
        return waitBeforeMovingCoefficient;
    }

    /**
     * Set movement waiting coefficient
     */
    public void setWaitBeforeMovingCoefficient(int waitBeforeMovingCoefficient) {
        this.waitBeforeMovingCoefficient = waitBeforeMovingCoefficient;
    }

    /**
     * Get object moving direction
     */
    public AnimatedDrawablesViewDirection getMovingDirection() {
        return direction;
    }

    /**
     * Set object moving direction
     */
    public void setMovingDirection(AnimatedDrawablesViewDirection direction) {
        this.direction = direction;
    }

    /**
     * Get drawables minimum alpha
     */
    public int getMinDrawableAlpha() {
        return minDrawableAlpha;
    }

    /**
     * Set drawables minimum alpha
     */
    public void setMinDrawableAlpha(int minDrawableAlpha) {
        this.minDrawableAlpha = minDrawableAlpha;
    }

    /**
     * Get drawables maximum alpha
     */
    public int getMaxDrawableAlpha() {
        return maxDrawableAlpha;
    }

    /**
     * Set drawables maximum alpha
     */
    public void setMaxDrawableAlpha(int maxDrawableAlpha) {
        this.maxDrawableAlpha = maxDrawableAlpha;
    }

    /**
     * Get object lateral offset factor
     */
    public float getLateralFactor() {
        return lateralFactor;
    }

    /**
     * Set object lateral offset factor
     */
    public void setLateralFactor(float lateralFactor) {
        this.lateralFactor = lateralFactor;
    }

    /**
     * Get object speed factor
     */
    public float getSpeedFactor() {
        return speedFactor;
    }

    /**
     * Set object speed factor
     */
    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // coords and animatedDrawables are filled in the same loop, so index i refers to the same
        // object in both.
        if (coords != null) {
            for (int i = 0; i < animatedDrawables.size(); i++) {
                AnimateDrawable animateDrawable = animatedDrawables.get(i);

                canvas.save();
                // Animated offsets are relative, so the canvas is first moved to the object's
                // start point; save and restore keep one object's shift from carrying over to the
                // next.
                canvas.translate(coords[i][0], coords[i][1]);
                animateDrawable.draw(canvas);
                canvas.restore();
            }
            // Requests the next frame right away, which keeps the animation running for as long as
            // coords is set.
            invalidate();
        }
    }

    /**
     * Starts drawing animation.
     * If this method is called on onCreate / onResume, view hierarchy size is not already computed.
     * So, the animations can't start immediately.
     * This method will wait the view is ready for displaying animations.
     */
    public void startMovingAnimationWhenPossible(final Handler handler) {
        int width = getWidth();
        int height = getHeight();

        // Before layout the size is 0, and the start positions and durations need a real size, so
        // the check is retried every 10 ms on the given handler until both sides are at least 1
        // px.
        if (width < 1 || height < 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMovingAnimationWhenPossible(handler);
                }
            }, 10);
        } else {
            startMovingAnimation();
        }
    }

    /**
     * Initialize the animation
     */
    public void startMovingAnimation() {
        Random generator = new Random();
        LinearInterpolator movingInterpolator = new LinearInterpolator();

        // Calling this again replaces the previous objects with a new random set.
        coords = new int[objectsCount][];
        animatedDrawables.clear();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        for (int i = 0; i < objectsCount; i++) {
            int startX = 0, startY = 0, endX = 0, endY = 0;
            AnimatedDrawablesViewDirection realDirection = direction;

            /**
             * If direction is RANDOM, select aleatory a direction
             */
            if (direction == AnimatedDrawablesViewDirection.RANDOM) {
                // nextInt(4) yields 0 to 3, one value per fixed direction, drawn anew for every
                // object.
                int directionId = generator.nextInt(4);
                if (directionId == 0)
                    realDirection = AnimatedDrawablesViewDirection.UP;
                else if (directionId == 1)
                    realDirection = AnimatedDrawablesViewDirection.DOWN;
                else if (directionId == 2)
                    realDirection = AnimatedDrawablesViewDirection.LEFT;
                else if (directionId == 3)
                    realDirection = AnimatedDrawablesViewDirection.RIGHT;
            }

            /**
             * Select an aleatory drawable from drawables list
             */
            Drawable originalDrawable = drawables.get(generator.nextInt(drawables.size()));
            // Only bitmap drawables are resized; other drawables keep their intrinsic size.
            if (originalDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) originalDrawable).getBitmap();
                Matrix matrix = new Matrix();

                /**
                 * Create an aleatory factor for resizing picture
                 */
                float scalePercent = 1.0f;
                if (resizeFactor > 0) {
                    // move lies in [0, resizeFactor) and a coin flip picks enlarging or shrinking:
                    // with resizeFactor 0.3 and move 0.1, the scale is 1.1 or 0.9.
                    float move = generator.nextFloat() * resizeFactor;
                    if (generator.nextInt(2) == 0) {
                        scalePercent = 1.0f + move;
                    } else {
                        scalePercent = 1.0f - move;
                    }
                }
                matrix.postScale(scalePercent, scalePercent);

                /**
                 * Resize bitmap
                 */
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // The scaled copy replaces the picked picture for this object only; the list entry
                // is unchanged.
                originalDrawable = new BitmapDrawable(this.getContext().getResources(), resizedBitmap);
            }

            // A new drawable from the shared constant state, made mutable, so the bounds and alpha
            // set below apply to this object alone and not to the list entry or to other objects
            // using the same picture.
            Drawable drawable = originalDrawable.getConstantState().newDrawable(getResources()).mutate();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Bounds at intrinsic size put the object's top left at the canvas origin, which
            // onDraw moves to the start point.
            drawable.setBounds(0, 0, drawableWidth, drawableHeight);

            int duration = 0;

            /**
             * Generate start and end position, and duration of the animations
             * according to drawable width and height, view with and height and the selected move direction
             */
            switch (realDirection) {
                case UP: {
                    startX = 0;
                    startY = 0;
                    // Sideways drift: with a 1000 px tall view, 100 - nextInt(200) gives -99 to
                    // 100 px, then times lateralFactor. Vertical cases base drift and duration on
                    // the height, horizontal cases on the width; that dimension must be at least 5
                    // px so the nextInt bound is positive.
                    endX = (int) (((viewHeight / 10) - generator.nextInt(viewHeight / 5)) * lateralFactor);
                    // Travelling viewHeight + drawableHeight from a start just below the bottom
                    // carries the object fully past the top edge.
                    endY = (viewHeight + drawableHeight) * -1;
                    // With a 1000 px tall view the duration is 10000 to 14999 ms before
                    // speedFactor is applied.
                    duration = (int) (((viewHeight * 10) + generator.nextInt(viewHeight * 5)) * speedFactor);
                }
                break;

                case DOWN: {
                    startX = 0;
                    startY = 0;
                    endX = (int) (((viewHeight / 10) - generator.nextInt(viewHeight / 5)) * lateralFactor);
                    // From a start just above the top, this distance carries the object fully past
                    // the bottom edge.
                    endY = (viewHeight + drawableHeight);
                    duration = (int) (((viewHeight * 10) + generator.nextInt(viewHeight * 5)) * speedFactor);
                }
                break;

                case LEFT: {
                    startX = 0;
                    startY = 0;
                    // Starting at x = viewWidth, this moves the object left until its right side
                    // reaches x = 0.
                    endX = (viewWidth + drawableWidth) * -1;
                    endY = (int) (((viewWidth / 10) - generator.nextInt(viewWidth / 5)) * lateralFactor);
                    duration = (int) (((viewWidth * 10) + generator.nextInt(viewWidth * 5)) * speedFactor);
                }
                break;

                case RIGHT: {
                    startX = 0;
                    startY = 0;
                    // Starting at -drawableWidth, this moves the object right until its left side
                    // reaches viewWidth.
                    endX = viewWidth + drawableWidth;
                    endY = (int) (((viewWidth / 10) - generator.nextInt(viewWidth / 5)) * lateralFactor);
                    duration = (int) (((viewWidth * 10) + generator.nextInt(viewWidth * 5)) * speedFactor);
                }
                break;
            }

            /**
             * Create the translation animation
             */
            TranslateAnimation translationAnimation = new TranslateAnimation(startX, endX, startY, endY);
            // The constructor's float arguments are absolute pixel offsets, added to the start
            // point through onDraw's canvas shift.
            translationAnimation.setDuration(duration);
            // Repeats forever; each repeat jumps back to the start point and crosses again.
            translationAnimation.setRepeatCount(Animation.INFINITE);
            // Resolves the animation for the object size inside the view size before it is used.
            translationAnimation.initialize(drawableWidth, drawableHeight, viewWidth, viewHeight);
            translationAnimation.setInterpolator(movingInterpolator);

            /**
             * Creating the rotate animation
             */
            float toDegree = Math.random() > 0.5 ? 180.0f : -180.0f;
            // A half turn in a random direction for each crossing, since the rotation shares the
            // translation's duration; the pivot is the drawable's centre, at half its width and
            // height.
            RotateAnimation rotateAnimation = new RotateAnimation(0, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(duration);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.initialize(drawableWidth, drawableHeight, viewWidth, viewHeight);

            /**
             * Initial position and delayed start time
             */
            int startOffset = 0;
            switch (realDirection) {
                case UP: {
                    // x runs from -drawableWidth to viewWidth - drawableWidth - 1, so the object
                    // may begin partly off the left edge; y = viewHeight puts it just below the
                    // view.
                    startX = generator.nextInt(viewWidth) - drawableWidth;
                    startY = viewHeight;
                    startOffset = generator.nextInt(waitBeforeMovingCoefficient * viewHeight);
                }
                break;

                case DOWN: {
                    startX = generator.nextInt(viewWidth) - drawableWidth;
                    // Just above the top edge, fully hidden.
                    startY = -drawableHeight;
                    startOffset = generator.nextInt(waitBeforeMovingCoefficient * viewHeight);
                }
                break;

                case LEFT: {
                    startX = viewWidth;
                    // The drawable must be shorter than the view so the nextInt bound is positive;
                    // y keeps the whole object inside the height at the start.
                    startY = generator.nextInt(viewHeight - drawableHeight);
                    // The delay spreads entries out so objects do not all appear at once: 15 times
                    // an 800 px width gives 0 to 11999 ms.
                    startOffset = generator.nextInt(waitBeforeMovingCoefficient * viewWidth);
                }
                break;

                case RIGHT: {
                    startX = -drawableWidth;
                    startY = generator.nextInt(viewHeight - drawableHeight);
                    startOffset = generator.nextInt(waitBeforeMovingCoefficient * viewWidth);
                }
                break;
            }

            /**
             * Coords
             */
            coords[i] = new int[]{
                    startX,
                    startY
            };

            /**
             * Random alpha
             */
            int randAlpha = minDrawableAlpha;
            if(minDrawableAlpha != maxDrawableAlpha){
                // nextInt excludes its bound, so min 100 and max 200 give 100 to 199; max must
                // exceed min whenever they differ.
                randAlpha += generator.nextInt(maxDrawableAlpha - minDrawableAlpha);
            }
            drawable.setAlpha(randAlpha);

            /**
             * Create the animated drawable
             */
            AnimateDrawable animatedDrawable = new AnimateDrawable(drawable, rotateAnimation);
            // The rotate animation is passed at construction and the translation is added after
            // it; stopMovingAnimation later cancels only what getAnimation returns.
            animatedDrawable.addAnimation(translationAnimation);

            /**
             * Add the animated drawable in array
             */
            animatedDrawables.add(animatedDrawable);

            /**
             * Start it
             */
            translationAnimation.setStartOffset(startOffset);
            // The random delay is set just before startNow, so it counts from this moment.
            translationAnimation.startNow();
        }

        // Starts the onDraw redraw cycle now that coords is set.
        invalidate();
    }

    public void stopMovingAnimation() {
        for (AnimateDrawable anim : animatedDrawables) {
            // Cancels the animation each object returns from getAnimation before the list is
            // emptied.
            anim.getAnimation().cancel();
        }
        animatedDrawables.clear();
        // Clearing coords makes onDraw stop drawing and stop requesting frames.
        coords = null;
        invalidate();
    }

    /**
     * RANDOM is never a move of its own; startMovingAnimation replaces it for each object with one
     * of the other four.
     */
    public enum AnimatedDrawablesViewDirection {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        RANDOM
    }
}
