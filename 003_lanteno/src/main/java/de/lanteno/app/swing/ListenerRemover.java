/*
 * Detaches listeners from an AWT component by reflection. For each public method named
 * remove...Listener with one parameter, it fetches the component's listeners of that parameter
 * type and passes each one to the method.
 */
package de.lanteno.app.swing;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ListenerRemover
{
    Logger log = LoggerFactory.getLogger(ListenerRemover.class);

    public static void removeListeners(Component component)
    {
        for (Method method : component.getClass().getMethods())
        {
            String methodName = method.getName();
            if (methodName.startsWith("remove") && methodName.endsWith("Listener"))
            {
                // For removeMouseListener(MouseListener) this yields MouseListener.class.
                Class[] params = method.getParameterTypes();
                if (params.length == 1)
                {
                    EventListener[] listeners;

                    try
                    {
                         // Component.getListeners throws for a type that is not an EventListener,
                         // and such methods are skipped after a warning.
                         listeners = component.getListeners(params[0]);
                    }
                    catch (Exception ex)
                    {
                        log.warn("Listener {} does not extend EventListener", params[0]);
                        continue;
                    }

                    for (EventListener listener : listeners)
                    {
                        try
                        {
                            // A failure on one listener is logged, and the loop goes on with the
                            // next.
                            method.invoke(component, listener);
                            log.debug("removed Listener {} for comp {}", methodName, component);
                        }
                        catch (Exception ex)
                        {
                            log.warn("Cannot invoke removeListener method ", ex);
                        }
                    }
                }
                // otherwise: wrong number of args; warn unless it is removePropertyChangeListener
                else if (!methodName.equals("removePropertyChangeListener"))
                {
                    // removePropertyChangeListener also has a form with a property-name argument,
                    // so that two-parameter method is not reported.
                    log.warn("Wrong number of Args {}", methodName);
                }
            }
        }
    }
}
