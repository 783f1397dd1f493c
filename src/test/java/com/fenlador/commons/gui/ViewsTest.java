/*
 * Exercises three custom views directly, without an activity. GIFView is built from attribute
 * sets, GrattableView is scratched by synthetic touch events, and AnimatedDrawablesView is started
 * and stopped. The last test checks on a recording canvas how AnimateDrawable combines a rotation
 * and a translation.
 */
package com.fenlador.commons.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.fenlador.pbandroidcommons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GIFView, GrattableView and AnimatedDrawablesView.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void gifViewTakesItsGifFromAppSrc() {
        // With only android:src the view shows that drawable.
        AttributeSet imageOnly = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ic_synced").build();
        assertNotNull(new GIFView(_context, imageOnly).getDrawable());
        // When the library's own src attribute is also given, the view is left with no plain
        // drawable.
        AttributeSet withGif = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ic_synced")
                .addAttribute(R.attr.src, "@drawable/ic_synced").build();
        assertNull(new GIFView(_context, withGif).getDrawable());
    }

    /**
     * All events of one gesture share the same down time, as real touch streams do.
     */
    private static MotionEvent touch(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the pixels that a scratch clears
    public void grattableViewIsCoveredWithItsPatternScratchedAndReset() {
        // The view gets its size from layout, so the covering surface can be sized 120×60.
        GrattableView view = new GrattableView(_context);
        view.layout(0, 0, 120, 60);
        Bitmap pattern = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        pattern.eraseColor(Color.GRAY);
        view.setPatternBitmap(pattern);
        Bitmap surface = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(120, surface.getWidth());
        assertEquals(60, surface.getHeight());

        final List<String> events = new ArrayList<String>();
        view.setOnGrattedListener(new GrattableView.OnGrattedListener() {
            public void beforeGratted(GrattableView v) { events.add("before"); }
            public void afterGratted(GrattableView v) { events.add("after"); }
            public void onGratted(GrattableView v, float x1, float y1, float x2, float y2) {
                events.add("gratted " + (int) x1 + "," + (int) y1 + "-" + (int) x2 + "," + (int) y2);
            }
        });
        // Down, move and up at y=10 form one scratch from (10,10) to (50,10).
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 10, 10));
        view.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 50, 10));
        view.onTouchEvent(touch(down, MotionEvent.ACTION_UP, 50, 10));
        // The listener brackets the stroke: before on down, one stroke report with its endpoints,
        // after on up.
        assertEquals("[before, gratted 10,10-50,10, after]", events.toString());
        assertTrue(view.getPercentRemoved() > 0);
        view.resetGrattable();
        // Reset re-covers the surface, so nothing counts as removed.
        assertEquals(0, view.getPercentRemoved(), 0);
    }

    @Test
    public void animatedDrawablesRunUntilStopped() {
        AnimatedDrawablesView view = new AnimatedDrawablesView(_context);
        view.layout(0, 0, 200, 300);
        view.setDrawables(Arrays.<Drawable>asList(new BitmapDrawable(_context.getResources(),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))));
        // Three moving objects are made from the one drawable.
        view.setObjectsCount(3);
        view.setMovingDirection(AnimatedDrawablesView.AnimatedDrawablesViewDirection.RANDOM);
        view.startMovingAnimation();
        assertEquals(3, view.animatedDrawables.size());
        view.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
        // Copied because stopping empties animatedDrawables, and the animations still have to be
        // checked afterwards.
        List<AnimateDrawable> drawn = new ArrayList<AnimateDrawable>(view.animatedDrawables);

        view.stopMovingAnimation();
        for (AnimateDrawable animated : drawn) {
            assertTrue(animated.getAnimation().hasEnded());
        }
        assertEquals(0, view.animatedDrawables.size());
    }

    @Test
    public void animatedObjectTurnsAboutItsCentreWhereItGoes() {
        // Paired as AnimatedDrawablesView pairs them: the rotation first, then the translation.
        RotateAnimation rotation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        TranslateAnimation translation = new TranslateAnimation(0, 0, 0, 300);
        for (Animation animation : Arrays.asList(rotation, translation)) {
            animation.setDuration(1000);
            // A 20×10 object with pivots at half its size turns about (10,5); the parent is
            // 200×400.
            animation.initialize(20, 10, 200, 400);
            // Started 1000 ms ago with a duration of 1000 ms, so both animations are at their end:
            // a 180° turn and a 300 px drop.
            animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() - 1000);
        }
        final Matrix total = new Matrix();
        // Recording canvas: preConcat composes each matrix in the order the drawable applies them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void concat(Matrix matrix) {
                total.preConcat(matrix);
            }
        };
        AnimateDrawable animated = new AnimateDrawable(new ColorDrawable(), rotation);
        animated.addAnimation(translation);
        animated.draw(canvas);
        // The centre is its own pivot, so the turn leaves (10,5) in place and the drop moves it to
        // (10,305).
        float[] centre = {10, 5};
        total.mapPoints(centre);
        assertEquals(10, centre[0], 0.01);
        assertEquals(305, centre[1], 0.01);
    }
}
