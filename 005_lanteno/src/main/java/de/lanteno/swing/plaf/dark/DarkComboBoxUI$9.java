package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.PropertyBinding;

import javax.swing.ListCellRenderer;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.prompt.PromptSupport;

/**
 * The placeholder becomes the renderer's empty text and the editor's prompt. An empty string means
 * no placeholder.
 */
class DarkComboBoxUI$9 extends PropertyBinding<DarkComboBoxUI> {
    DarkComboBoxUI$9(String propertyName) {
        super(propertyName);
    }

    @Override
    public void propertyChanged(DarkComboBoxUI ui, Object value) {
        ListCellRenderer renderer = ui.comboBox.getRenderer();
        String s = value.toString();
        ui.hasPlaceholder = !Strings.isNullOrEmpty(s);
        // Cleared so that getDisplaySize measures the new placeholder on its next call.
        ui.cachedDisplaySize = null;

        if (renderer instanceof DarkComboBoxRenderer) {
            ((DarkComboBoxRenderer) renderer).setEmptyText(s);

            if (ui.comboBox.getEditor() != null && ui.comboBox.getEditor() instanceof DarkComboBoxUI$DarkComboBoxEditor &&
                    ui.comboBox.getEditor().getEditorComponent() != null &&
                    ui.comboBox.getEditor().getEditorComponent() instanceof JTextComponent) {

                PromptSupport.setPrompt(s,
                        (JTextComponent) ui.comboBox.getEditor().getEditorComponent());
            }

            if (ui.comboBox != null) {
                ui.comboBox.repaint();
            }
        }
    }
}
