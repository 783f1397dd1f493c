/*
 * Plays an animated GIF inside an ImageView by decoding it into a Movie, drawing the frame for the
 * current time on each draw and then requesting the next frame. The source comes from the
 * GIFView_src layout attribute or from either setGIF method; a null or 0 source clears the movie,
 * after which onDraw draws nothing.
 */
package com.fenlador.commons.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenlador.pbandroidcommons.R;

import java.io.IOException;
import java.io.InputStream;

public final class GIFView extends ImageView {

    Movie movie;
    /**
     * Time of the first draw of the current movie; 0 means playback has not begun.
     */
    long moviestart;

    public GIFView(Context c) {
        super(c);
    }

    public GIFView(Context c, AttributeSet attrs) {
        super(c, attrs);
        TypedArray a = this.getContext().obtainStyledAttributes(attrs,
                R.styleable.GIFView);
        // 0 is returned when the attribute is absent, which clears any movie.
        this.setGIF(a.getResourceId(R.styleable.GIFView_src, 0));
        a.recycle();
    }

    public GIFView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        TypedArray a = this.getContext().obtainStyledAttributes(attrs,
                R.styleable.GIFView);
        this.setGIF(a.getResourceId(R.styleable.GIFView_src, 0));
        a.recycle();
    }

    public void setGIF(int id) {
        if (id == 0) {
            setGIF((InputStream) null);
        } else {
            // Removes any ordinary image so only the movie shows.
            setImageDrawable(null);
            // try-with-resources closes the stream once decodeStream has read it.
            try (InputStream is = this.getContext().getResources().openRawResource(id)) {
                setGIF(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setGIF(InputStream is) {
        if (is != null) {
            // A new movie keeps the earlier start time; only a null stream resets it to 0.
            movie = Movie.decodeStream(is);
        } else {
            movie = null;
            moviestart = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            canvas.drawColor(Color.TRANSPARENT);

            super.onDraw(canvas);
            long now = SystemClock.uptimeMillis();
            if (moviestart == 0) { // first time
                moviestart = now;
            }
            int duration = movie.duration();
            // The modulo loops the movie; a GIF whose reported duration is 0 stays on its frame.
            int relTime = duration > 0 ? (int)((now - moviestart) % duration) : 0;
            movie.setTime(relTime);

            // Stretches each axis separately to fill the view: a 100x100 GIF in a 200x100 view is
            // scaled by 2 across and 1 down.
            canvas.scale(((float)getWidth())/movie.width(), ((float)getHeight())/movie.height());

            // The scaled movie fills the view from its top left corner.
            movie.draw(canvas, 0, 0);

            // Requests another frame at once so playback continues.
            this.invalidate();
        }
    }
}
