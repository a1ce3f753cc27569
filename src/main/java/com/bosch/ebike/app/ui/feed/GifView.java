package com.bosch.ebike.app.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a Movie by drawing its current frame into an offscreen bitmap, then stretching that bitmap
 * over the whole view. Redraws continuously while a movie and bitmap exist.
 */
public class GifView extends View {
    private Movie movie;
    private final Paint paint = new Paint();
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    private long startTime;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null movie is ignored and the previous one stays. A movie with zero width or height is
     * stored but keeps the old bitmap, so onDraw may render into a buffer of the wrong size.
     */
    public void setMovie(Movie movie) {
        if (movie == null) {
            return;
        }

        this.movie = movie;

        // Create a bitmap with the size of the movie, and then
        // create a canvas around that.
        if (this.movie.width() > 0 && this.movie.height() > 0) {
            frameBitmap = Bitmap.createBitmap(this.movie.width(), this.movie.height(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frameBitmap);
        }
    }

    public Movie getMovie() {
        return movie;
    }

    public void setAlphaValue(int alpha) {
        setAlpha(alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Zero marks "not started yet", so the first frame drawn becomes time zero of the
        // animation.
        if (startTime == 0) {
            startTime = now;
        }

        // When no canvas could be built to re-draw the frames, we don't draw
        // any frames.

        if ((movie != null) && (frameBitmap != null) && (frameCanvas != null)) {
            int duration = movie.duration();
            // A zero duration would make the modulo below throw, so a five-second loop is used
            // instead.
            if (duration == 0) {
                duration = 1000 * 5; // = 5 seconds as a default
            }

            // Loop back to the beginning of the Gif each time the duration has elapsed.

            int timeCode = ((int) ((now - startTime) % duration));
            movie.setTime(timeCode);

            // Clear the previous frame from the canvas. This is what the porterduff mode
            // CLEAR setting does.
            frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // This draws the current frame from the movie to the canvas.
            movie.draw(frameCanvas, 0, 0);

            // Draw the rendered frame scaled to the bounds of the view.
            canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            // Schedules the next frame; without it the view shows one still frame until something
            // else invalidates it.
            postInvalidateOnAnimation();
        }
    }
}
