/*
 * Abstract logger fixed to one level when it is created: the debug and info factories return the
 * matching subclass, and callers then log through the same four methods whatever the level.
 */
package de.lanteno.logging;

import org.slf4j.Logger;

public abstract class LevelLogger
{

    public static LevelLogger debug(Logger logger)
    {
        return new DebugLogger(logger);
    }

    public static LevelLogger info(Logger logger)
    {
        return new InfoLogger(logger);
    }

    protected final Logger logger;

    protected LevelLogger(Logger logger)
    {
        this.logger = logger;
    }

    public abstract void log(String message);

    public abstract void log(String message, Object arg1, Object arg2);

    public abstract void log(String message, Throwable throwable);

    public abstract boolean isEnabled();

}
