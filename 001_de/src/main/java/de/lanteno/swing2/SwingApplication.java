/*
 * Base for a Swing desktop application: a subclass supplies name, version, window creation,
 * initialize and onStart, and launch schedules initialize and an ApplicationLauncher on the event
 * dispatch thread. The constructor records this object as the current application, which every
 * AppEvent uses as source, and on macOS tries to load a platform peer by reflection. Handler
 * setters store the handler and also pass it to the peer when one loaded, so showAbout,
 * showPreferences and openFiles work through the stored handler either way. requestQuit gives a
 * QuitRequest to the quit handler, or shuts down at once when none is set.
 */
package de.lanteno.swing2;

import de.lanteno.app.Aggressiveness;
import de.lanteno.inject.Container2;
import de.lanteno.debug.DebugMode;
import de.lanteno.base.Version;
import de.lanteno.process.Platform;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwingApplication implements Aggressiveness
{
  Logger log = LoggerFactory.getLogger( getClass() );
  /**
   * Static, so getCurrent returns the most recently constructed application.
   */
  private static SwingApplication instance;
  /**
   * Field-injected, so it is null until the container injects this object; getInjector,
   * getContainer and the deprecated factory methods depend on it.
   */
  @Inject
  private Container2 injector;
  private FileOpenListener fileOpenHandler;
  private AboutListener aboutHandler;
  private ReadyListener quitHandler;
  private QuitListener preferencesHandler;
  private PlatformPeer peer;

  protected SwingApplication()
  {
    instance = this;
    if( Platform.isMac() )
    {
      try
      {
        // Loaded by name so the macOS-specific class is only needed on that platform; it must
        // declare a constructor taking a ShutdownHook.
        Class<?> peerClass = getClass().getClassLoader().loadClass( "de.lanteno.swing.OSXSwingApplicationPeer" );
        Constructor<?> c = peerClass.getDeclaredConstructor( ShutdownHook.class );
        c.setAccessible( true );
        ShutdownHook sd = () -> onShutdown();
        peer = (PlatformPeer) c.newInstance( sd );
      }
      catch( Throwable e )
      {
        // Any failure, including a missing class or linkage error, leaves peer null and is only
        // logged, so the app still runs with its locally stored handlers.
        log.warn( "Could not load application peer", e );
      }
    }
  }

  protected static SwingApplication getCurrent()
  {
    return instance;
  }

  private PlatformPeer getPeer()
  {
    return peer;
  }

  public abstract String getAppName();

  public abstract Version createWindow();

  public abstract String getAppVersion();

  protected abstract void initialize();

  protected abstract void onStart();

  /**
   * Does nothing by default; QuitRequest.cancel and the hook given to the peer call it.
   */
  protected void onShutdown()
  {
  }

  @Override
  public Container2 getInjector()
  {
    return injector;
  }

  public Container2 getContainer()
  {
    return injector;
  }

  public void setAboutHandler( AboutListener aboutHandler )
  {
    this.aboutHandler = aboutHandler;
    if( getPeer() != null )
    {
      getPeer().setAboutHandler( aboutHandler );
    }
  }

  public void setPreferencesHandler( QuitListener preferencesHandler )
  {
    this.preferencesHandler = preferencesHandler;
    if( getPeer() != null )
    {
      getPeer().setPreferencesHandler( preferencesHandler );
    }
  }

  public void setFileOpenHandler( FileOpenListener fileOpenHandler )
  {
    this.fileOpenHandler = fileOpenHandler;
    if( getPeer() != null )
    {
      getPeer().setFileOpenHandler( fileOpenHandler );
    }
  }

  public void setQuitHandler( ReadyListener handler )
  {
    this.quitHandler = handler;
    if( getPeer() != null )
    {
      getPeer().setQuitHandler( handler );
    }
  }

  /**
   * Without a peer the listener is not kept anywhere, so this class never delivers events to it.
   */
  public void addApplicationListener( ApplicationListener listener )
  {
    if( getPeer() != null )
    {
      getPeer().addApplicationListener( listener );
    }
  }

  public void removeApplicationListener( ApplicationListener listener )
  {
    if( getPeer() != null )
    {
      getPeer().removeApplicationListener( listener );
    }
  }

  public void openFiles( Iterable<File> files )
  {
    // Silently ignored when no handler has been set.
    if( fileOpenHandler == null )
    {
      return;
    }
    fileOpenHandler.openFiles( new FilesEvent( files ) );
  }

  public void showAbout()
  {
    if( aboutHandler == null )
    {
      return;
    }
    aboutHandler.onAbout( new AboutEvent() );
  }

  public void showPreferences()
  {
    if( preferencesHandler == null )
    {
      return;
    }
    // The preferences handler is typed as QuitListener, so it is notified through onQuit with a
    // new QuitEvent.
    preferencesHandler.onQuit( new QuitEvent() );
  }

  public void requestQuit()
  {
    QuitRequest r = new QuitRequest( this );
    if( quitHandler != null )
    {
      // The handler decides: completing the request keeps the app running, cancelling it shuts
      // down and exits.
      quitHandler.onReady( new ReadyEvent(), r );
    }
    else
    {
      // With no handler the quit goes ahead at once: onShutdown runs and the JVM exits.
      r.cancel();
    }
  }

  public void exit()
  {
    // Exits with status 0 without calling onShutdown.
    System.exit( 0 );
  }

  @Deprecated
  public <T extends ComponentInstaller> T getInstance( Class<T> cls )
  {
    return injector.getInstance( cls );
  }

  @Deprecated
  public <T extends Action> T getActionInstance( Class<T> cls, Object... components )
  {
    return createInstance( cls, components );
  }

  @Deprecated
  public <T extends ComponentProvider> T getComponentInstance( Class<T> cls, Object... components )
  {
    return createInstance( cls, components );
  }

  private <T> T createInstance( Class<T> cls, Object... components )
  {
    // Each call creates a new child container whose extra bindings are the given components, so
    // the created class can receive them by type.
    Container2 subScope = injector.createChild( new ObjectContextModule( this, components ) );
    return subScope.getInstance( cls );
  }

  public void launch()
  {
    if( DebugMode.isDebugEnabled() )
    {
      log.info( "Enabling AWT-EventQueue debugging, MAX_DISPATCH_TIME is set to {} ms", DispatchDebugQueue.SLOW_DISPATCH_MS );
      // Pushed before the launch task is queued below, so that task is dispatched through the
      // debug queue as well.
      Toolkit.getDefaultToolkit().getSystemEventQueue().push( new DispatchDebugQueue() );
    }

    SwingUtilities.invokeLater( () -> {
      try
      {
        initialize();
        ApplicationLauncher l = new ApplicationLauncher( SwingApplication.this );
        l.execute();
      }
      catch( Exception e )
      {
        String x = String.format( "SwingApplication %s failed to launch", getClass().getName() );
        log.error( x, e );
        // Rethrown as Error so the failure also escapes the event dispatch task after being
        // logged.
        throw new Error( x, e );
      }
    } );
  }

  // Posts barrier events until one of them finds the event queue empty.
  void postPaintAndWait( JPanel panel )
  {
    boolean b = false;
    EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    while( b == false )
    {
      EventQueueBarrier e = new EventQueueBarrier( panel );
      // The calling thread blocks until the queue dispatches this barrier, so this must not run on
      // the event dispatch thread, which would then wait forever.
      queue.postEvent( e );
      synchronized( e )
      {
        // Interrupts are ignored and the wait resumes, so only dispatch of the barrier ends this
        // loop.
        while( e.isDispatched() == false )
        {
          try
          {
            e.wait();
          }
          catch( InterruptedException ex )
          {}
        }
        // If events were pending when the barrier ran, another barrier is posted behind them; one
        // queued repaint, for example, means a second round, ending once a barrier finds nothing
        // after it.
        b = e.isQueueEmpty();
      }
    }
  }
}
