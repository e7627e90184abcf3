/*
 * Static factory for the package's binding objects, each tying one Swing component or Action to a
 * JavaFX property, observable value or observable list, returned as a Lifecycle for the caller to
 * stop or dispose. The factories only construct, and when a binding becomes active depends on its
 * class. Component bindings built on ComponentBinding start as soon as their component is
 * displayable and then follow its displayability. ActionBinding stays inactive until start is
 * called. LOG is the shared debug and warning channel for the binding classes.
 */
package de.lanteno.swing;

import java.nio.file.Path;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import de.lanteno.swing.autocomplete.IntTextField;

import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Bindings2 {

    /**
     * Package-visible so that ActionBinding, ListBinding and TextButtonBinding all write to this
     * one logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(Bindings2.class
                                                          .getName());

    public static Lifecycle textBinding(JTextComponent component,
                                        Property<String> property) {
        return new TextComponentBinding(component, property);
    }

    public static Lifecycle sliderBinding(IntTextField component,
                                          Property<Number> property) {
        return new IntegerTextFieldBinding(component, property);
    }

    public static Lifecycle spinnerBinding(JSpinner spinner,
                                           Property<Number> property) {
        return new SpinnerBinding(spinner, property);
    }

    public static <T> Lifecycle listItemsBinding(JList<? super T> component,
                                                 ObservableList<T> property) {
        return new JListBinding<T>(component, property);
    }

    public static <T> Lifecycle tableItemsBinding(JTable table,
                                                  ObservableList<T> property) {
        return new JTableBinding<T>(table, property);
    }

    public static Lifecycle labelBinding(JLabel component,
                                         ObservableValue<String> property) {
        return new LabelBinding(component, property);
    }

    public static Lifecycle titledBinding(SelectableLabel component,
                                          ObservableValue<String> property) {
        return new SelectableLabelBinding(component, property);
    }

    /**
     * Returns a TextButtonBinding, where a null property value shows as empty button text.
     */
    public static Lifecycle buttonTextBinding(AbstractButton component,
                                              ObservableValue<String> property) {
        return new TextButtonBinding(component, property);
    }

    /**
     * The combo box may be typed to any supertype of T, so a combo of a wider element type can
     * show the items of this list.
     */
    public static <T> Lifecycle comboItemsBinding(JComboBox<? super T> component,
                                                  ObservableList<T> property) {
        return new ComboItemsBinding<T>(component, property);
    }

    public static Lifecycle pathBinding(BreadcrumbPanel component,
                                        ObservableValue<Path> property) {
        return new PathBarBinding(component, property);
    }

    /**
     * Same binding class as comboParsedSelectionBinding, but built without a parse function.
     */
    public static <T> Lifecycle comboSelectionBinding(JComboBox<T> component,
                                                      Property<T> property) {
        return new ComboBoxBinding<T>(component, property);
    }

    /**
     * The returned binding is not started; the caller must call start before the action follows
     * the property.
     */
    public static Lifecycle actionBinding(Action component,
                                          ObservableValue<Boolean> property) {
        return new ActionBinding(component, property);
    }

    public static Lifecycle componentEnabledBinding(JComponent component,
                                                    ObservableValue<Boolean> property) {
        return new EnabledBinding(component, property);
    }

    public static Lifecycle componentVisibleBinding(JComponent component,
                                                    ObservableValue<Boolean> property) {
        return new VisibleBinding(component, property);
    }

    public static Lifecycle toggleSelectedBinding(JToggleButton component,
                                                  Property<Boolean> property) {
        return new ToggleButtonBinding(component, property);
    }

    /**
     * Like comboSelectionBinding, but it hands ComboBoxBinding an extra function from String to T.
     */
    public static <T> Lifecycle comboParsedSelectionBinding(JComboBox<T> component,
                                                            Property<T> property,
                                                            Function<String, T> parseFunction) {
        return new ComboBoxBinding<T>(component, property, parseFunction);
    }

    public static <T> Lifecycle listSelectionBinding(JList<T> component,
                                                     Property<T> property) {
        return new ListSelectionPropertyBinding<T>(component, property);
    }

    /**
     * Unlike listItemsBinding, this takes a JList of exactly the list's element type and builds an
     * ObservableListBinding instead of a JListBinding.
     */
    public static <T> Lifecycle listItemsStrictBinding(JList<T> component,
                                                       ObservableList<T> property) {
        return new ObservableListBinding<T>(component, property);
    }

    public static <T> Lifecycle tableSelectionBinding(JXTable component,
                                                      Property<T> property) {
        return new TableSelectionBinding<T>(component, property);
    }

}
