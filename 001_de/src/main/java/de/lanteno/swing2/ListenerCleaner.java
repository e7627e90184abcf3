/*
 * Strips listeners from a component by reflection: for every public method named remove...Listener
 * with exactly one parameter, it asks the component for registered listeners of that parameter
 * type and passes each to the method. Failures are logged and skipped, so one bad listener type
 * does not stop the rest.
 */
package de.lanteno.swing2;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ListenerCleaner
{
  Logger LOG = LoggerFactory.getLogger( ListenerCleaner.class );

  static void removeAllListeners( Component comp )
  {
    Method[] comp_methods = comp.getClass().getMethods();

    for( Method m : comp_methods )
    {

      String name = m.getName();
      if( name.startsWith( "remove" ) && name.endsWith( "Listener" ) )
      {
        Class[] parms = m.getParameterTypes();
        if( parms.length == 1 )
        {
          EventListener[] listeners = null;
          try
          {
            // getListeners throws when the type does not extend EventListener, which is the case
            // logged below.
            listeners = comp.getListeners( parms[0] );
          }
          catch( Exception ex )
          {
            LOG.warn( "Listener {} does not extend EventListener", parms[0] );
            continue;
          }

          for( EventListener listener : listeners )
          {
            try
            {
              m.invoke( comp, new Object[]{ listener } );
              LOG.debug( "removed Listener {} for comp {}", name, comp );
            }
            catch( Exception e )
            {
              LOG.warn( "Cannot invoke removeListener method ", e );
            }
          }
        }
        else if( !name.equals( "removePropertyChangeListener" ) )
        {
          // Remove methods with other parameter counts are skipped; removePropertyChangeListener
          // is spared the warning because Component also has a two-argument overload of it.
          LOG.warn( "Wrong number of Args {}", name );
        }

      }

    }
  }
}
