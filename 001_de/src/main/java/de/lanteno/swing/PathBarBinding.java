/*
 * A one-way binding that shows the Path held by an observable value in a BreadcrumbPanel. The
 * current value is shown when bound and each later change is forwarded; the panel never writes
 * back.
 */
package de.lanteno.swing;

import java.nio.file.Path;
import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class PathBarBinding extends ComponentBinding implements //
        ChangeListener<Path> {

    private final BreadcrumbPanel pathBar;
    private final ObservableValue<Path> property;

    public PathBarBinding(
            BreadcrumbPanel pathBar,
            ObservableValue<Path> property) {

        super(pathBar);

        this.pathBar = pathBar;
        this.property = property;

        init();
    }

    @Override
    protected void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding JPathBar {0} to property {1}",
                    pathBar.getName(), property));
        }

        // Shown before the listener is added, so the panel is current even if the value never
        // changes.
        setPath(property.getValue());
        property.addListener(this);
    }

    @Override
    protected void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding JPathBar {0} from property {1}",
                    pathBar.getName(), property));
        }

        property.removeListener(this);
    }

    @Override
    public void changed(
            ObservableValue<? extends Path> observable,
            Path oldValue,
            Path newValue) {
        // Uses the newValue argument rather than re-reading the property; a null path reaches
        // showPath as null.
        setPath(newValue);
    }

    /**
     * Protected hook through which both the initial value and every change pass, so a subclass can
     * transform the path before the panel gets it.
     */
    protected void setPath(Path path) {
        pathBar.showPath(path);
    }
}
