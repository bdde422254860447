/*
 * Holds noValue, which the static initializer sets to 0.
 */
package model;

import java.util.WeakHashMap;

public abstract class Constants {
    public static final int noValue;

    static {
        noValue = 0;
        new ThreadLocal<>();
        new WeakHashMap<>(0);
    }
}
