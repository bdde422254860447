/*
 * A Function that casts its argument to String and then returns a new Object on each call. A
 * non-String argument throws ClassCastException.
 */
package cn.obdador.player;

import java.util.function.Function;

public final class NewObjectFunction implements Function {
    @Override
    public final Object apply(Object str) {
        String s = (String) str;
        return new Object();
    }
}
