/*
 * Callable whose default call() runs run(), which can only return null.
 */
package de.lanteno.content;

import java.util.concurrent.Callable;

public interface Task extends Callable {

    Void run();

    byte[] getResult();

    @Override
    default Object call() {
        return run();
    }
}
