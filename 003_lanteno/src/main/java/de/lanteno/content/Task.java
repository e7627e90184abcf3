/*
 * A Callable unit of work whose call delegates to run and returns run's result.
 */
package de.lanteno.content;

import java.util.concurrent.Callable;

public interface Task extends Callable
{
    Void run();
    byte[] getResultBytes();

    @Override
    default Object call()
    {
        return this.run();
    }
}
