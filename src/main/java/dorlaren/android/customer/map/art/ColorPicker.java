package dorlaren.android.customer.map.art;

import android.graphics.Color;

/**
 * Colours for routes that come without one.
 */
public class ColorPicker {

    /**
     * An opaque colour for route index out of count: the hues are spread evenly round the colour
     * wheel, so the count routes all get different colours.
     */
    public static int getColor(int index, int count) {
        float hue = 360f * index / count;
        return Color.HSVToColor(new float[] { hue, 0.85f, 0.8f });
    }
}
