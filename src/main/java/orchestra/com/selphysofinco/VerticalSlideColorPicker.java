/*
 * Draws a vertical gradient through eight evenly spaced colour stops and reports the colour under
 * each touch to a single listener. onSizeChanged builds the shader from the new height, and onDraw
 * fills the whole view with it. onTouchEvent maps the touch's y to a colour by interpolating
 * linearly between the same stops, so the reported colour matches the drawn one.
 */
package orchestra.com.selphysofinco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical strip of colours, white at the top, then the hues, black at the bottom. A touch or a
 * slide on it hands the colour under the finger to the listener.
 */
public class VerticalSlideColorPicker extends View {

    /**
     * Eight stops split the height into seven equal segments; colorAt relies on this order and
     * count.
     */
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK};

    private final Paint paint = new Paint();
    private OnColorChangeListener onColorChangeListener;

    public VerticalSlideColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing null positions spaces the stops evenly from y 0 to h. The shader depends on the
        // height, so it is rebuilt on each size change, and paint has no shader before the first
        // one.
        paint.setShader(new LinearGradient(0, 0, 0, h, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChange(colorAt(event.getY()));
        }
        // Returning true for every event, ACTION_DOWN included, keeps the MOVE events of the same
        // gesture coming, so a slide keeps reporting colours.
        return true;
    }

    /** The gradient's colour at height y, the same mix of its two neighbouring stops. */
    private int colorAt(float y) {
        // A y above or below the strip is clamped to the white or black end. Example: height 700
        // and y 100 give 100/700 × 7 = 1.0, which is the red stop exactly.
        float position = Math.max(0, Math.min(1, y / getHeight())) * (COLORS.length - 1);
        // At the very bottom, position is 7; i is held at 6 with f = 1, which gives black without
        // reading past COLORS[7].
        int i = Math.min((int) position, COLORS.length - 2);
        float f = position - i;
        return Color.rgb(mix(Color.red(COLORS[i]), Color.red(COLORS[i + 1]), f),
                mix(Color.green(COLORS[i]), Color.green(COLORS[i + 1]), f),
                mix(Color.blue(COLORS[i]), Color.blue(COLORS[i + 1]), f));
    }

    private static int mix(int from, int to, float f) {
        // Rounds to the nearest channel value, so a channel never drifts below from or above to.
        return Math.round(from + (to - from) * f);
    }

    public interface OnColorChangeListener {
        void onColorChange(int selectedColor);
    }
}
