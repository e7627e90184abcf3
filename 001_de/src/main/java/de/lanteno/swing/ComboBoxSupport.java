/*
 * Helpers for JComboBox that store label, separator and placeholder settings as client properties
 * under fixed keys, copy the items out, and apply SwingX autocomplete. decorate then reaches by
 * reflection into the private handler and delegate fields of the AutoCompleteDocument that
 * autocomplete installs. It registers the handler as an undoable edit listener on the delegate
 * document. Both Field objects are looked up once into static fields and reused; if either lookup
 * fails it stays null and decorate skips the undo step.
 */
package de.lanteno.swing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.AutoCompleteDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComboBoxSupport {

    private static final Logger LOG =
        LoggerFactory.getLogger(ComboBoxSupport.class);

    /**
     * Null until installUndoFields finds the field, and it stays null if the field does not exist.
     */
    private static Field handlerField;
    private static Field delegateField;

    /**
     * Each lookup runs only while its field is still null, so calls after a success do nothing and
     * a failed lookup is tried again on the next call.
     */
    public static void installUndoFields() {
        if (handlerField == null) {
            try {
                handlerField = AutoCompleteDocument.class
                    .getDeclaredField("handler");
                handlerField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                LOG.error("Couldn't make handler field accessible. AutoComplete combo boxes won't have undo support.");
            }
        }
        if (delegateField == null) {
            try {
                delegateField = AutoCompleteDocument.class
                    .getDeclaredField("delegate");
                delegateField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                LOG.error("Couldn't make delegate field accessible. AutoComplete combo boxes won't have undo support.");
            }
        }
    }

    /**
     * Copies the items in index order into a new list; an empty box gives an empty list.
     */
    public static List<Object> getItems(JComboBox box) {
        int count = box.getItemCount();
        List<Object> items = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            items.add(box.getItemAt(i));
        }
        return items;
    }

    public static <T> void setLabelFunction(JComboBox<T> comboBox,
                                            Function<? super T, String> labelFunction) {
        comboBox.putClientProperty("de.lanteno.ui.comboBoxLabelFunction",
                                   labelFunction);
    }

    /**
     * Uses the same client property key as setLabelFunction, so whichever is set last replaces the
     * other.
     */
    public static <T> void setIndexedLabelFunction(JComboBox<T> comboBox,
                                                   BiFunction<? super T, Integer, String> labelFunction) {
        comboBox.putClientProperty("de.lanteno.ui.comboBoxLabelFunction",
                                   labelFunction);
    }

    public static <T> void setSeparatorPredicate(JComboBox<T> comboBox,
                                                 BiPredicate<? super T, Integer> separatorPredicate) {
        comboBox.putClientProperty("de.lanteno.ui.comboBoxSeparatorPredicate",
                                   separatorPredicate);
    }

    public static <T> void setPlaceholder(JComboBox<T> comboBox,
                                          String placeholder) {
        comboBox.putClientProperty("de.lanteno.ui.placeholder", placeholder);
    }

    public static <T> void setDefaultPlaceholder(JComboBox<T> comboBox) {
        comboBox.putClientProperty("de.lanteno.ui.placeholder", SwingResources
            .getText("ComboBox.placeholder"));
    }

    public static <T> void decorate(JComboBox<T> comboBox) {
        AutoCompleteDecorator.decorate(comboBox);
        installUndoFields();
        if (handlerField != null && delegateField != null) {
            // The casts require decorate above to have left an editor component that is a text
            // component holding an AutoCompleteDocument.
            JTextComponent editor = (JTextComponent) comboBox.getEditor()
                                                             .getEditorComponent();
            try {
                AutoCompleteDocument doc = (AutoCompleteDocument) editor
                    .getDocument();

                Object eventHandler =
                    handlerField.get(doc);
                Document delegate =
                    (Document) delegateField.get(doc);

                if (eventHandler instanceof UndoableEditListener) {
                    // first make sure we don't have more than 1 handler
                    delegate
                        .removeUndoableEditListener((UndoableEditListener) eventHandler);
                    delegate
                        .addUndoableEditListener((UndoableEditListener) eventHandler);
                }
            } catch (IllegalAccessException e) {
                LOG.warn("Couldn't install undo hack. AutoComplete combo boxes won't have undo support.",
                         e);
            }
        }
    }

}
