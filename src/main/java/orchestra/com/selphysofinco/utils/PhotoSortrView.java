/*
 * Keeps an ordered list of stickers, each a drawable with a centre, a scale and an enabled flag,
 * and draws the enabled ones in list order so later ones cover earlier ones. On ACTION_DOWN,
 * onTouchEvent picks the last enabled sticker whose bounds hold the touch, and that choice stays
 * in touched for the rest of the gesture. One-finger moves shift its centre by the distance since
 * lastX/lastY, while the ScaleGestureDetector multiplies its scale during a pinch.
 * Sticker.bounds() recomputes the rectangle from centre, scale and intrinsic size on every call,
 * so drawing and hit-testing always agree.
 */
package orchestra.com.selphysofinco.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker layer laid over the frozen photo. Each sticker is a drawable drawn at its centre and
 * scale, the last added on top. One finger drags the topmost sticker under it, and two fingers
 * pinch it larger or smaller.
 */
public class PhotoSortrView extends View {

    /**
     * Index 0 is drawn first, at the bottom; disableImage numbers stickers as index + 1.
     */
    private final List<Sticker> images = new ArrayList<Sticker>();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Null when the current gesture did not start on a sticker. onScale dereferences it, which
     * holds only because onTouchEvent returns before feeding the detector in that case.
     */
    private Sticker touched;
    /**
     * Pointer position from the previous event, used to turn absolute positions into drag deltas.
     */
    private float lastX, lastY;

    public PhotoSortrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous scale event, so multiplying
                // accumulates the whole pinch. Example: a span going from 200 to 220 gives 1.1.
                touched.scale *= detector.getScaleFactor();
                invalidate();
                return true;
            }
        });
    }

    /** Lays the drawable resId over the photo as a new sticker, on top, at the view's centre. */
    public void addImages(Context context, int resId) {
        // The centre comes from the view's current size, so a sticker added before layout sits at
        // (0, 0).
        images.add(new Sticker(context.getResources().getDrawable(resId), getWidth() / 2.0F, getHeight() / 2.0F));
        invalidate();
    }

    public void removeAllImages() {
        images.clear();
        // Dropping the reference keeps a gesture in progress from moving a sticker that is no
        // longer listed.
        touched = null;
        invalidate();
    }

    /** Number 1 is the first sticker added. A number with no sticker does nothing. */
    public void disableImage(int number) {
        if (number >= 1 && number <= images.size()) {
            // Disabled stickers stay in the list so later numbers keep their meaning; drawing and
            // hit-testing skip them.
            images.get(number - 1).enabled = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Sticker sticker : images) {
            if (sticker.enabled) {
                // The bounds are set on every draw because moving or scaling a sticker only
                // changes x, y and scale, not the drawable.
                sticker.drawable.setBounds(sticker.bounds());
                sticker.drawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touched = null;
            // Walking from the end makes the topmost sticker win; the loop stops at the first hit.
            for (int i = images.size() - 1; i >= 0 && touched == null; i--) {
                Sticker sticker = images.get(i);
                if (sticker.enabled && sticker.bounds().contains((int) event.getX(), (int) event.getY())) {
                    touched = sticker;
                }
            }
        }
        // A touch that starts beside every sticker goes on to the views below.
        if (touched == null) {
            return false;
        }
        // The detector only sees gestures that started on a sticker.
        scaleDetector.onTouchEvent(event);
        // Moves with two fingers are left to the pinch, so scaling does not also drag the sticker
        // by the first finger's motion.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            touched.x += event.getX() - lastX;
            touched.y += event.getY() - lastY;
            invalidate();
        }
        // When a finger lifts, the drag goes on from the finger that stays.
        int kept = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Recording the position on every event, DOWN included, makes the first MOVE's delta start
        // at the touch-down point.
        lastX = event.getX(kept);
        lastY = event.getY(kept);
        return true;
    }

    private static class Sticker {
        final Drawable drawable;
        float x, y;
        /**
         * Scale 1 draws the drawable at its intrinsic size.
         */
        float scale = 1.0F;
        boolean enabled = true;

        Sticker(Drawable drawable, float x, float y) {
            this.drawable = drawable;
            this.x = x;
            this.y = y;
        }

        Rect bounds() {
            float halfWidth = drawable.getIntrinsicWidth() * scale / 2.0F;
            float halfHeight = drawable.getIntrinsicHeight() * scale / 2.0F;
            // Float edges are truncated to int. Example: an 80×80 drawable at scale 1 centred at
            // (540, 960) gives Rect(500, 920, 580, 1000).
            return new Rect((int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight));
        }
    }
}
