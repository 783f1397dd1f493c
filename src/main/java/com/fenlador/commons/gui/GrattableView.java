/*
 * Scratch-card image view: dragging a finger clears pixels of a copy of the shown picture to
 * transparent, and can play a sound and report progress. On the first touch, or after a reset,
 * prepareBitmapAndCanvas renders the cover drawable into an ARGB bitmap with its own canvas; each
 * scroll from the gesture detector draws a cleared stroke into that canvas and shows the bitmap as
 * the new image. Listeners are told before a stroke, on each segment and after the finger lifts.
 * The percent methods count fully transparent pixels in that bitmap, and destroy releases the
 * sound pool.
 */
package com.fenlador.commons.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fenlador.commons.BitmapUtils;

@SuppressWarnings("ALL")
public class GrattableView extends android.widget.ImageView implements GestureDetector.OnGestureListener {

    /**
     * Radius in bitmap pixels of the cleared circle at each stroke end; the stroke itself is twice
     * as wide.
     */
    public static final float TOUCH_RADIUS = 22;
    protected float touchRadius = TOUCH_RADIUS;
    protected OnGrattedListener onGrattedListener = null;
    public static final int SOUND_RAW_ID = 0;
    protected int soundrawid = SOUND_RAW_ID;
    protected Bitmap bitmap = null;
    protected Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    protected Paint transparentPaint = new Paint();
    protected Canvas canvas = null;
    /**
     * The view is its own listener, so gestures arrive in onDown, onScroll and the other callbacks
     * below.
     */
    protected GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * True from the first scroll of a gesture until the finger lifts; it decides where a segment
     * starts and whether afterGratted fires.
     */
    protected boolean moving = false;
    /**
     * Copy of the last scroll event, used as the start of the next segment.
     */
    protected MotionEvent lastMoveEvent = null;
    /**
     * Sound plays only when the stroke direction differs from this value.
     */
    protected GrattableViewDirection previousDirection = null;
    protected SoundPool soundpool = null;
    protected int soundid = 0;
    /**
     * The picture to scratch, kept so a reset can redraw it after the shown image has become the
     * scratched bitmap.
     */
    protected Drawable cover = null;

    public GrattableView(Context context) {
        super(context);
        _GrattableView();
    }

    public GrattableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _GrattableView();
    }

    public GrattableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _GrattableView();
    }

    public float getTouchRadius() {
        return touchRadius;
    }

    public void setTouchRadius(float radius) {
        this.touchRadius = radius;
        // Keeps the stroke width equal to the circle diameter so lines and end circles join
        // evenly.
        transparentPaint.setStrokeWidth(getTouchRadius() * 2);
    }

    public OnGrattedListener getOnGrattedListener() {
        return onGrattedListener;
    }

    public void setOnGrattedListener(OnGrattedListener onGrattedListener) {
        this.onGrattedListener = onGrattedListener;
    }

    public void removeOnGrattedListener() {
        setOnGrattedListener(null);
    }

    public int getSoundRawId() {
        return soundrawid;
    }

    public void setSoundRawId(int soundRawId) {
        this.soundrawid = soundRawId;
        // Loads the sound into the pool; onScroll plays this id, and an id of 0 means nothing
        // plays.
        this.soundid = soundpool.load(getContext(), this.getSoundRawId(), 1);
    }

    public void setPatternBitmap(Bitmap pattern) {
        int w = this.getWidth();
        int h = this.getHeight();
        // The view size is read now, so before layout both values are 0; a 300 px wide view at
        // density 2 asks for a 600 px wide pattern.
        w *= getResources().getDisplayMetrics().density;
        h *= getResources().getDisplayMetrics().density;

        BitmapDrawable result = new BitmapDrawable(BitmapUtils.createBitmapWithPattern(pattern, w, h));
        this.setImageDrawable(result);
    }

    protected void _GrattableView() {
        // SRC mode writes the paint colour unchanged, so transparent replaces pixels instead of
        // blending over them.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setStyle(Paint.Style.FILL);
        transparentPaint.setAntiAlias(true);
        transparentPaint.setStrokeWidth(getTouchRadius() * 2);
        // At most one stream plays at once.
        this.soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        if (getSoundRawId() != SOUND_RAW_ID) {
            this.soundid = this.soundpool.load(getContext(), this.getSoundRawId(), 1);
        }
    }

    public void destroy() {
        this.soundpool.unload(this.soundid);
        this.soundpool.release();
        this.bitmap = null;
        this.canvas = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scratch bitmap is built lazily, on the first touch after construction or destroy,
        // once the shown drawable is known.
        if (this.bitmap == null || this.canvas == null) this.prepareBitmapAndCanvas();

        // beforeGratted fires on each finger down that is not already part of a stroke.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !moving && getOnGrattedListener() != null) {
            getOnGrattedListener().beforeGratted(this);
        }

        if (event.getAction() == MotionEvent.ACTION_UP && moving) {
            moving = false;
            if (getOnGrattedListener() != null) getOnGrattedListener().afterGratted(this);
            this.invalidate();
        }

        // onDown returns true, so the detector claims the gesture and later move events reach
        // onScroll.
        return gestureDetector.onTouchEvent(event);
    }

    protected void prepareBitmapAndCanvas() {
        Bitmap bitmap;

        Drawable drawable = this.getDrawable();
        // Once scratched, the view shows the scratched bitmap: a reset starts again from the cover.
        if (this.bitmap != null && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == this.bitmap) {
            drawable = this.cover;
        }
        this.cover = drawable;
        // Needs a drawable with positive intrinsic width and height; the bitmap has that size, and
        // touch coordinates are used directly as bitmap coordinates.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        DisplayMetrics metrics = new DisplayMetrics();
        bitmap.setDensity(metrics.densityDpi);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        this.bitmap = bitmap;
        this.canvas = canvas;
    }

    public float getPercentRemoved() {
        if (this.bitmap == null) return 0;
        // Zone bounds are inclusive, hence width - 1 and height - 1.
        return getPercentRemovedPerZone(0, 0, this.bitmap.getWidth() - 1, this.bitmap.getHeight() - 1);
    }

    public float getPercentRemovedPerZone(int rleft, int rtop, int rright, int rbottom) {
        if (this.bitmap == null) return 0;

        float transparentPixels = 0;
        // The whole bitmap is the denominator even for a zone: in a 100x100 bitmap a fully cleared
        // 10x10 zone gives 100 / 10000 * 100 = 1.
        float totalPixels = this.bitmap.getWidth() * this.bitmap.getHeight();

        for (int x = rleft; x <= rright; x++) {
            for (int y = rtop; y <= rbottom; y++) {
                // Only pixels exactly equal to Color.TRANSPARENT count; any other value does not.
                if (this.bitmap.getPixel(x, y) == Color.TRANSPARENT) transparentPixels++;
            }
        }

        return transparentPixels / totalPixels * 100;
    }

    public boolean testIfPercentRemovedIsGreaterThan(float percent) {
        if (this.bitmap == null) return false;
        return testIfPercentRemovedPerZoneIsGreaterThan(0, 0, this.bitmap.getWidth() - 1, this.bitmap.getHeight() - 1, percent);
    }

    public boolean testIfPercentRemovedPerZoneIsGreaterThan(int rleft, int rtop, int rright, int rbottom, float percent) {
        if (this.bitmap == null) {
            return false;
        }

        float transparentPixels = 0;
        float totalPixels = this.bitmap.getWidth() * this.bitmap.getHeight();
        // A 100x100 bitmap and 30 percent give a limit of 3000 pixels, and both loops stop as soon
        // as 3000 are found; a percent of 0 returns true without reading a pixel.
        float limit = totalPixels * percent / 100;

        for (int x = rleft; x <= rright && transparentPixels < limit; x++) {
            for (int y = rtop; y <= rbottom && transparentPixels < limit; y++) {
                if (this.bitmap.getPixel(x, y) == Color.TRANSPARENT) transparentPixels++;
            }
        }

        return transparentPixels >= limit;
    }

    public void resetGrattable() {
        // A new bitmap is drawn from the cover, but the view keeps showing the old one until the
        // next scroll sets the fresh bitmap.
        prepareBitmapAndCanvas();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

        int x1, y1, x2, y2;
        if (moving) {
            // During a stroke each segment starts at the previous scroll point; on the first
            // scroll it starts at the down event.
            x1 = (int) lastMoveEvent.getX();
            y1 = (int) lastMoveEvent.getY();
            x2 = (int) event2.getX();
            y2 = (int) event2.getY();
        } else {
            x1 = (int) event1.getX();
            y1 = (int) event1.getY();
            x2 = (int) event2.getX();
            y2 = (int) event2.getY();
        }
        if (lastMoveEvent != null) lastMoveEvent.recycle();
        // Copied because the detector's events are reused after the callback; the old copy is
        // recycled first.
        lastMoveEvent = MotionEvent.obtain(event2);
        moving = true;

        GrattableViewDirection direction = null;
        // Horizontal movement decides first; vertical movement is checked only when x is
        // unchanged, and no movement leaves direction null.
        if (x2 > x1) {
            direction = GrattableViewDirection.RIGHT;
        } else if (x2 < x1) {
            direction = GrattableViewDirection.LEFT;
        } else if (y2 > y1) {
            direction = GrattableViewDirection.UP;
        } else if (y2 < y1) {
            direction = GrattableViewDirection.DOWN;
        }

        boolean needupdate = false;
        float distance = distanceBetweenPoints(x1, y1, x2, y2);
        // Short moves are ignored: (0,0) to (3,4) is exactly 5 and draws nothing, though the image
        // is still replaced and onGratted still fires.
        if (distance > 5) {
            if (direction != previousDirection) {
                float slow = getWidth() / 10;
                // Playback rate follows speed: in a 500 px wide view slow is 50, so a 25 px
                // segment plays at rate 0.6.
                float speed = distance / slow + 0.1f;
                previousDirection = direction;
                if (this.soundid != 0) {
                    this.soundpool.play(this.soundid, 1, 1, 1, 0, speed);
                }
            }
            needupdate = true;
        }

        if (needupdate) {
            // The line clears the path and the circles round off both ends.
            canvas.drawLine(x1, y1, x2, y2, transparentPaint);
            canvas.drawCircle(x1, y1, getTouchRadius(), transparentPaint);
            canvas.drawCircle(x2, y2, getTouchRadius(), transparentPaint);
        }
        // A new drawable around the same bitmap makes the view show the latest scratches.
        BitmapDrawable result = new BitmapDrawable(this.bitmap);
        this.setImageDrawable(result);

        if (getOnGrattedListener() != null) {
            getOnGrattedListener().onGratted(this, x1, y1, x2, y2);
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    protected static float distanceBetweenPoints(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((float) Math.pow(x1 - x2, 2) + (float) Math.pow(y1 - y2, 2));
    }

    /**
     * beforeGratted fires on a finger down outside a stroke, onGratted after each scroll with the
     * segment's end points, and afterGratted on the finger lifting after a stroke.
     */
    public interface OnGrattedListener {
        void beforeGratted(GrattableView grattableView);

        void afterGratted(GrattableView grattableView);

        void onGratted(GrattableView grattableView, float x1, float y1, float x2, float y2);
    }

    protected enum GrattableViewDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }
}
