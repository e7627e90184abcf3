/*
 * Keeps a Swing Action's enabled state in step with a JavaFX boolean observable. Unlike the
 * component bindings, it watches no component, so nothing starts it on its own. start applies the
 * current value and registers this object as change listener, and stop removes it. The bound flag
 * makes repeated start or stop calls do nothing, and dispose is simply stop.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.Action;

public class ActionBinding implements Lifecycle, ChangeListener<Boolean> {

    private final Action action;
    private final ObservableValue<Boolean> observable;
    /**
     * True between start and stop; it guards attach and detach so the listener is added at most
     * once.
     */
    private boolean bound = false;

    protected ActionBinding(Action action, ObservableValue<Boolean> observable) {
        this.action = action;
        this.observable = observable;
    }

    @Override
    public void start() {
        if (this.bound)
            return;
        this.bound = true;
        attach();
    }

    @Override
    public void stop() {
        if (!bound)
            return;
        this.bound = false;
        detach();
    }

    @Override
    public void dispose() {
        stop();
    }

    private void attach() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG
                    .debug(MessageFormat
                                   .format("Binding action {0} weakly to observable {1}",
                                           this.action.getValue("Name"),
                                           this.observable.toString()));
        }

        // A null value leaves the action's enabled state as it is; a non-null one is applied
        // before listening, so the action is right at once.
        if (this.observable.getValue() != null) {
            this.action.setEnabled(this.observable.getValue());
        }
        this.observable.addListener(this);
    }

    private void detach() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG
                    .debug(MessageFormat
                                   .format("Unbinding action {0} from observable {1}",
                                           this.action.getValue("Name"),
                                           this.observable.toString()));
        }

        this.observable.removeListener(this);
    }

    public void valueChanged(ObservableValue<? extends Boolean> observable,
                             Boolean oldValue, Boolean newValue) {
        // Reads the observable's current value rather than newValue.
        this.action.setEnabled(this.observable.getValue());
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable,
                        Boolean oldValue, Boolean newValue) {
        valueChanged(observable, oldValue, newValue);
    }

}
