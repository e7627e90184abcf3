/*
 * Completion given to the quit handler: complete sets vetoed and leaves the app running, while
 * cancel runs onShutdown and exits with status 1 if it threw, otherwise 0.
 */
package de.lanteno.swing2;

public class QuitRequest implements Completion
{
  boolean vetoed;
  final SwingApplication app;

  public QuitRequest( SwingApplication application )
  {
    this.app = application;
  }

  @Override
  public void complete()
  {
    vetoed = true;
  }

  @Override
  public void cancel()
  {
    int r = 0;
    try
    {
      app.onShutdown();
    }
    catch( Exception e )
    {
      app.log.error( "Shutdown failed", e );
      r = 1;
    }
    System.exit( r );
  }
}
