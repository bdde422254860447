/*
 * Holds one object and a kind code so get() can hand out a value on demand. Kinds 0 and 1 return
 * the stored instance cast to its expected type, and any other kind treats it as a Class and
 * builds a new instance on every call.
 */
package app.media;

import app.media.source.MediaSource;
import app.media.source.SourceProvider;
import app.util.ObjectSupplier;

public final class InstanceSupplier implements ObjectSupplier {
    public final int kind;
    public final Object target;

    public InstanceSupplier(Object instance, int kind) {
        this.kind = kind;
        target = instance;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0: {
                return (BufferLoadControl) target;
            }
            case 1: {
                return (SourceProvider) target;
            }
            default: {
                // Instantiate the wrapped class through its no-arg constructor
                try {
                    return (MediaSource) ((Class) target).getConstructor(new Class[0]).newInstance(new Object[0]);
                } catch (Exception cause) {
                    // Reflection failures, such as a missing public no-arg constructor, surface as
                    // an unchecked IllegalStateException.
                    throw new IllegalStateException(cause);
                }
            }
        }
    }
}
