/*
 * LevelLogger that forwards every call to the wrapped SLF4J logger at debug level; isEnabled
 * reports isDebugEnabled, so callers can skip building costly arguments when debug output is off.
 */
package de.lanteno.logging;

import org.slf4j.Logger;

class DebugLogger extends LevelLogger
{

    DebugLogger(Logger logger)
    {
        super(logger);
    }

    @Override
    public void log(String message)
    {
        logger.debug(message);
    }

    @Override
    public void log(String message, Object arg1, Object arg2)
    {
        logger.debug(message, arg1, arg2);
    }

    @Override
    public void log(String message, Throwable throwable)
    {
        logger.debug(message, throwable);
    }

    @Override
    public boolean isEnabled()
    {
        return logger.isDebugEnabled();
    }

}
