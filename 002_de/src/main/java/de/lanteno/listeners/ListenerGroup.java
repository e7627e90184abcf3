package de.lanteno.listeners;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;

/**
 * ListenerGroup is used to allow complete removal of all listeners
 * after adding them. 
 * <br/>
 * Listeners are registered on the JavaFX objects through weak wrappers.
 * A listener may become candidate for gc when it is not possible to reach
 * an object by traversing any chain of strong references.
 * <br/>
 * One way to prevent this is to use a strong reference on an unused variable
 * around. Then it is not candidate for gc. Of course this makes
 * the code to hard to read and to long. 
 * Therefore, this class stores internal references in a list for each
 * added listener. When needed all these references may be removed
 * from the list.
 * <br/>
 * Usage: use the static methods, compare example.
 * <pre>
       ListenerGroup group = ListenerGroup.addChangeListener(null, obj, (obs, ov, nv)->{
            // Some stuff ...
        });
        ListenerGroup.addChangeListener(group, obj2, (obs, ov, nv)->{
            // Some stuff ...
        });
        ListenerGroup.dispose(group);
        // dispose all listeners
 * </pre>
 */
public class ListenerGroup {

    /**
     * When true, the observables hold listeners only weakly, and this group's list is what keeps
     * them alive. When false, the observables hold them strongly and dispose detaches nothing.
     */
    private static boolean useWeakReferences = true;

    public static <T> ListenerGroup addChangeListener(ListenerGroup g, ObservableValue<T> property, ChangeListener<? super T> listener) {
        // Checked before anything is registered, so a null argument never leaves a half-added
        // listener or a new empty group.
        if (property == null || listener == null) {
            throw new NullPointerException();
        }
        if (useWeakReferences) {
            property.addListener(new WeakChangeListener<>(listener));
        } else {
            property.addListener(listener);
        }
        if (g == null) {
            g = new ListenerGroup();
        }
        // The original listener is stored, not the weak wrapper. The wrapper references it only
        // weakly, so storing the wrapper would not keep a lambda alive.
        g.register(listener);
        return g;
    }
    
    public static <T> ListenerGroup addInvalidationListener(ListenerGroup g, ObservableValue<T> property, InvalidationListener listener) {
        if (property == null || listener == null) {
            throw new NullPointerException();
        }
        if (useWeakReferences) {
            property.addListener(new WeakInvalidationListener(listener));
        } else {
            property.addListener(listener);
        }
        if (g == null) {
            g = new ListenerGroup();
        }
        g.register(listener);
        return g;
    }
    
    /**
     * Usage: 
     * <pre>
        ListenerGroup gr = ListenerGroup.addListChangeListener(null, table.getColumns(),
                (ListChangeListener.Change<? extends TableColumn<Video, ?>> c) -> {
     * </pre>
     * @param <T> element type of the list
     * @param g listener group, or null to create a new one
     * @param list collection to observe 
     * @param listener listener instance to register
     * @return reference to the listener group
     */
    public static <T> ListenerGroup addListChangeListener(ListenerGroup g, ObservableList<T> list, ListChangeListener<? super T> listener) {
        if (list == null || listener == null) {
            throw new NullPointerException();
        }
        if (useWeakReferences) {
            list.addListener(new WeakListChangeListener<>(listener));
        } else {
            list.addListener(listener);
        }
        if (g == null) {
            g = new ListenerGroup();
        }
        g.register(listener);
        return g;
    }
    
    /**
     * Remove all listener references held by the group.
     * @param g the group, may be null
     */
    public static void dispose(ListenerGroup g) {
        // Only drops the group's strong references. The weak wrappers stay on the observables, and
        // a listener may still fire until it is garbage collected, unless something else holds it.
        if (g != null) {
            // remove internal references
            g.clear();
        }
    }
    
    // -----------------
    // Instance methods
    // -----------------
    
    private final List<Object> listeners = new ArrayList<>();
    
    protected ListenerGroup() {}
    
    /**
     * Duplicates are kept: adding the same listener twice stores it twice.
     */
    protected ListenerGroup register(Object listener) {
            listeners.add(listener);
            return this;
    }

    /**
     * Returns the live internal list, so changes made through it alter what the group keeps alive.
     */
    public List<Object> getListeners() {
        return listeners;
    }

    private void clear() {
        listeners.clear();
    }
}
