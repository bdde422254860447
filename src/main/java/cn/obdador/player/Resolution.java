/*
 * Immutable width and height pair used as a value key. Equality and hash depend on both fields,
 * and toString renders it as, for example, "1920x1080".
 */
package cn.obdador.player;

/** 分辨率标识（宽 x 高）。 */
public final class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Resolution
                && ((Resolution) other).width == width
                && ((Resolution) other).height == height;
    }

    @Override
    public final int hashCode() {
        // For example, 1920x1080 hashes to 1920 * 31 + 1080 = 60,600.
        return width * 31 + height;
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
