/*
 * Looks up Throwable's public addSuppressed(Throwable) method by reflection once, at class load,
 * and keeps it in addSuppressedMethod, or null if no such method is found.
 */
package errors;

import java.lang.reflect.Method;

public abstract class SuppressionHelper {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method found = null;
        for (Method method : methods) {
            if ("addSuppressed".equals(method.getName())) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                // Only a method with exactly one parameter of type Throwable matches; any other
                // overload leaves found unchanged.
                Object singleParameter = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (Throwable.class.equals(singleParameter)) {
                    found = method;
                    break;
                }
            }
        }
        addSuppressedMethod = found;
        // getSuppressed is looked up as well, but the result is not kept.
        for (Method method : methods) {
            if ("getSuppressed".equals(method.getName())) {
                break;
            }
        }
    }
}
