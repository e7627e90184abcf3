/*
 * Popup factory that makes Swing hand out heavyweight popups and, on Mac, wraps them in DarkPopup.
 * A static block uses reflection to look up non-public JDK members: the heavyweight popup's cache
 * switch, Popup.getComponent (only on Mac) and the client property key that forces heavyweight
 * popups. Any lookup that fails is logged and leaves its field null, and getPopup then skips that
 * step. getPopup marks the owner, asks the standard factory for the popup, turns its cache off
 * and, if the popup's component is a Window, returns the wrapper.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.process.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkPopupFactory extends PopupFactory {

    private static Logger logger = LoggerFactory.getLogger(DarkPopupFactory.class);

    /**
     * Alpha 0, so fully transparent. DarkPopup sets it as the window background while a popup is
     * first shown.
     */
    static Color transparentColor = new Color(0, 0, 0, 0);

    private static Method getComponentMethod;
    private static Method setCacheEnabledMethod;
    private static Object forceHeavyweightKey;

    static {
        // Reflection is used here to disable the cache of heavyweight popups.
        try {
            // If the nested class or its method cannot be found or made accessible,
            // setCacheEnabledMethod stays null and the cache is left as is.
            Class<?> popupClass = Class.forName("javax.swing.PopupFactory$HeavyWeightPopup");
            setCacheEnabledMethod = popupClass.getDeclaredMethod("setCacheEnabled", boolean.class);
            setCacheEnabledMethod.setAccessible(true);
        } catch (Exception ex) {
            logger.error("Failed preparing disable cache hack for heavyweight popups", ex);
        }

        // Prepares the anti-flicker hack: access to the popup window and the key that forces heavyweight popups.
        try {
            // getComponentMethod is set only on Mac, so DarkPopup wrappers are returned only
            // there.
            if (Platform.isMac()) {
                getComponentMethod = Popup.class.getDeclaredMethod("getComponent");
                getComponentMethod.setAccessible(true);
            }

            Class<?> popupClientPropertyKey = Class.forName("javax.swing.ClientPropertyKey");
            // The enum constant is looked up by name. If this fails, forceHeavyweightKey stays
            // null and owners are never marked.
            forceHeavyweightKey = Enum.valueOf((Class<Enum>) popupClientPropertyKey, "PopupFactory_FORCE_HEAVYWEIGHT_POPUP");
        } catch (Exception ex) {
            logger.error("Failed to prepare anti-flicker hack for heavyweight popups", ex);
        }
    }

    @Override
    public Popup getPopup(Component owner, Component contents, int x, int y) {
        if (owner instanceof JComponent) {
            JComponent ownerJC = (JComponent) owner;
            // The key goes onto the owner before super.getPopup runs, so the standard factory sees
            // it when it picks the popup type. It is written only when it is not already TRUE.
            if (forceHeavyweightKey != null &&
                    ownerJC.getClientProperty(forceHeavyweightKey) != Boolean.TRUE) {
                ownerJC.putClientProperty(forceHeavyweightKey, Boolean.TRUE);
            }
        }

        Popup popup = super.getPopup(owner, contents, x, y);

        if (setCacheEnabledMethod != null) {
            try {
                // If the returned popup is not a heavyweight popup, invoke throws. Only the error
                // is logged, and the popup is still returned.
                setCacheEnabledMethod.invoke(popup, false);
            } catch (Exception ex) {
                logger.error("Failed to disable cache for heavyweight popups");
            }
        }

        if (getComponentMethod != null) {
            try {
                Component component = (Component) getComponentMethod.invoke(popup);
                // A component that is not a Window, as with a lightweight popup, falls through to
                // return the unwrapped popup.
                if (component instanceof Window) {
                    return new DarkPopup(popup, (Window) component);
                }
            } catch (Exception ex) {
                logger.error("Failed to apply anti-flicker hack for heavyweight popups");
            }
        }

        return popup;
    }
}
