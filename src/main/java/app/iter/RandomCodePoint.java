/*
 * A Transform that returns a random int from the shared RandomHolder generator and uses its
 * argument only for the Checks.checkNotNull call.
 */
package app.iter;

import functions.Transform;
import random.RandomHolder;
import random.RandomSource;
import runtime.Checks;
import runtime.LambdaBase;

public final class RandomCodePoint extends LambdaBase implements Transform {

    public RandomCodePoint(int arity) {
        super(arity);
    }

    @Override
    public final Object randomCodePoint(Object it) {
        Checks.checkNotNull(it, "it");
        RandomSource source = RandomHolder.instance;
        // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives 65536 up to 2147483647
        // (Integer.MAX_VALUE) without overflow.
        return RandomHolder.instance.random().nextInt(2147418112) + 65536;
    }
}
