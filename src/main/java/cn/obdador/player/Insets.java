package cn.obdador.player;

/** Immutable left/top/right/bottom pixel amounts used to lay out the player around insets. */
public final class Insets {
    public static final Insets ZERO = new Insets(0, 0, 0, 0);
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Per side, the largest of the given insets. */
    public static Insets combine(Insets... values) {
        int left = 0, top = 0, right = 0, bottom = 0;
        for (Insets value : values) {
            left = Math.max(left, value.left);
            top = Math.max(top, value.top);
            right = Math.max(right, value.right);
            bottom = Math.max(bottom, value.bottom);
        }
        return new Insets(left, top, right, bottom);
    }
}
