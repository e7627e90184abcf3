package de.lanteno.logging;

import org.slf4j.Logger;

/**
 * A utility class to hide the definition of the log level.
 */
public abstract class LevelLogger {

  /**
   * Every call is forwarded to this delegate at one fixed level.
   */
  protected final Logger logger;

  /**
   * Creates a logger which calls {@code delegate}'s {@link Logger#debug(String)} method.
   * @param delegate The delegate logger, must not be null.
   *
   * @return The logger instance.
   */
  public static LevelLogger debugLogger(Logger delegate) {
    // All three log overloads and isEnabled go to debug level, so callers can test isEnabled
    // before building costly arguments.
    return new LevelLogger(delegate) {
      @Override
      public void log(String format) {
        logger.debug(format);
      }
      @Override
      public void log(String format, Object arg1, Object arg2) {
        logger.debug(format, arg1, arg2);
      }
      @Override
      public void log(String msg, Throwable t) {
        logger.debug(msg, t);
      }
      @Override
      public boolean isEnabled() {
        return logger.isDebugEnabled();
      }
    };
  }

  /**
   * Creates a logger which calls {@code delegate}'s {@link Logger#info(String)} method.
   * @param delegate The delegate logger, must not be null.
   *
   * @return The logger instance.
   */
  public static LevelLogger infoLogger(Logger delegate) {
    // Same as debugLogger, at info level.
    return new LevelLogger(delegate) {
      @Override
      public void log(String format) {
        logger.info(format);
      }
      @Override
      public void log(String format, Object arg1, Object arg2) {
        logger.info(format, arg1, arg2);
      }
      @Override
      public void log(String msg, Throwable t) {
        logger.info(msg, t);
      }
      @Override
      public boolean isEnabled() {
        return logger.isInfoEnabled();
      }
    };
  }

  /**
   * Null is not checked here; a null delegate fails on the first call.
   */
  protected LevelLogger(Logger delegate) {
    this.logger = delegate;
  }

  /**
   * The format uses SLF4J "{}" placeholders.
   */
  public abstract void log(String format);
  public abstract void log(String format, Object arg1, Object arg2);
  public abstract void log(String msg, Throwable t);
  public abstract boolean isEnabled();

}
