// Stand-in for the outside component library: makes drop-shadow images.
package com.jidesoft.swing;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class ShadowFactory {
    private final int _size;
    private final float _opacity;
    private final Color _color;

    /**
     * @param size    the blur size in pixels; the shadow is that much larger on every side.
     * @param opacity the opacity of the shadow where the source is fully opaque.
     * @param color   the shadow colour.
     */
    public ShadowFactory(int size, float opacity, Color color) {
        _size = Math.max(0, size);
        _opacity = opacity;
        _color = color;
    }

    /**
     * A new image, larger by the blur size on every side, holding the source's silhouette blurred
     * with a box blur, in the shadow colour and opacity.
     */
    public BufferedImage createShadow(BufferedImage source) {
        int w = source.getWidth() + 2 * _size;
        int h = source.getHeight() + 2 * _size;
        float[] alpha = new float[w * h];
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                alpha[(y + _size) * w + x + _size] = (source.getRGB(x, y) >>> 24) / 255f;
            }
        }
        int radius = _size / 2;
        alpha = blur(alpha, w, h, radius, 1, w);
        alpha = blur(alpha, h, w, radius, w, 1);
        BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int rgb = _color.getRGB() & 0xFFFFFF;
        for (int i = 0; i < alpha.length; i++) {
            int a = Math.round(Math.min(1f, alpha[i] * _opacity) * 255);
            shadow.setRGB(i % w, i / w, (a << 24) | rgb);
        }
        return shadow;
    }

    /**
     * Averages each value with its neighbours within radius along lines of the given length; step
     * moves along a line and stride between lines.
     */
    private static float[] blur(float[] in, int length, int lines, int radius, int step, int stride) {
        float[] out = new float[in.length];
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            float sum = 0;
            for (int i = -radius; i <= radius; i++) {
                sum += i >= 0 && i < length ? in[base + i * step] : 0;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = sum / window;
                int leaving = i - radius;
                int entering = i + radius + 1;
                sum -= leaving >= 0 ? in[base + leaving * step] : 0;
                sum += entering < length ? in[base + entering * step] : 0;
            }
        }
        return out;
    }
}
