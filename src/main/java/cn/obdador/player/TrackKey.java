/*
 * Hashable key made of two small codes and a flag. The constructor folds any code other than 1 or
 * 2 to 0, so (5, 2, true) and (0, 2, true) are equal and hash the same.
 */
package cn.obdador.player;

/** 两个取值只保留 1 或 2（其余归 0）的标识，外加一个开关。 */
public final class TrackKey {
    public final int left;
    public final int right;
    public final boolean flag;

    public TrackKey(int left, int right, boolean flag) {
        this.left = left == 1 || left == 2 ? left : 0;
        this.right = right == 1 || right == 2 ? right : 0;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TrackKey)) return false;
        TrackKey other = (TrackKey) obj;
        return (this.left == other.left) && (this.right == other.right) && (this.flag == other.flag);
    }

    @Override
    public final int hashCode() {
        // For example, (1, 2, true) hashes to (1 * 31 + 2) * 31 + 1 = 1024.
        return (((this.left) * 31 + this.right) * 31) + (flag ? 1 : 0);
    }
}
