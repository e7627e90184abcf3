/*
 * disposeAndNull disposes a non-null value and returns null, allowing field =
 * disposeAndNull(field).
 */
package de.lanteno.base;

public interface Disposable {
    void dispose();

    static <T extends Disposable> T disposeAndNull(T disposable) {
        if (disposable != null) {
            disposable.dispose();
        }

        return null;
    }
}
