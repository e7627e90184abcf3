/*
 * LevelLogger that forwards every call to the wrapped SLF4J logger at info level; isEnabled
 * reports isInfoEnabled, so callers can skip building costly arguments when info output is off.
 */
package de.lanteno.logging;

import org.slf4j.Logger;

class InfoLogger extends LevelLogger
{

    InfoLogger(Logger logger)
    {
        super(logger);
    }

    @Override
    public void log(String message)
    {
        logger.info(message);
    }

    @Override
    public void log(String message, Object arg1, Object arg2)
    {
        logger.info(message, arg1, arg2);
    }

    @Override
    public void log(String message, Throwable throwable)
    {
        logger.info(message, throwable);
    }

    @Override
    public boolean isEnabled()
    {
        return logger.isInfoEnabled();
    }

}
