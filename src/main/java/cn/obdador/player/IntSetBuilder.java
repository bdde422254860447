/*
 * Collects int values into a SparseBooleanArray and wraps that array in an e0.n_2 on build; add
 * and build first pass the negated built flag to h0.e_2.g.
 */
package cn.obdador.player;

import android.util.SparseBooleanArray;

public final class IntSetBuilder {
    public final Object set;
    public boolean built;

    public IntSetBuilder(String set, boolean built) {
        this.set = set;
        this.built = built;
    }

    public void add(int value) {
        h0.e_2.g(!this.built);
        ((SparseBooleanArray) this.set).append(value, true);
    }

    public void addAll(e0.n_2 other) {
        // Copies each element of other by index, taking the count from other.a's size.
        for (int i = 0; i < other.a.size(); i++) {
            add(other.b(i));
        }
    }

    public e0.n_2 build() {
        h0.e_2.g(!this.built);
        this.built = true;
        return new e0.n_2((SparseBooleanArray) this.set);
    }

    public IntSetBuilder() {
        set = new SparseBooleanArray();
    }
}
