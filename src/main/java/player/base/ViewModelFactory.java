/*
 * Creates a view model when one of the given initializers is registered for the requested class,
 * and throws for any other class.
 */
package player.base;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.d0_2;
import androidx.lifecycle.g0_2;

public final class ViewModelFactory implements g0_2 {
    public final ModelInitializer[] initializers;

    public ViewModelFactory(ModelInitializer... initializers) {
        this.initializers = initializers;
    }

    @Override
    public final d0_2 b(Class modelClass, MutableExtras extras) {
        a0_2 model = null;
        // Each initializer whose modelClass equals the request creates a new a0_2, later matches
        // replace earlier ones, and extras is not read.
        for (ModelInitializer initializer : this.initializers) {
            if (initializer.modelClass.equals(modelClass)) {
                model = new a0_2();
            }
        }
        if (model != null) {
            return model;
        }
        // When nothing matches, the exception message names the requested class.
        StringBuilder sb = new StringBuilder("No initializer set for given class ");
        sb.append(modelClass.getName());
        throw new IllegalArgumentException(sb.toString());
    }
}
