/*
 * Base for field panels edited through a text component that subclasses supply via getComponent.
 * The component is both the view and the source of the value, and empty text is reported as null.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import java.awt.Component;

import javax.swing.text.JTextComponent;

abstract class TextFieldPanel extends FieldPanel {

    TextFieldPanel(FieldContext env, String name, String displayedName) {
        super(env, name, displayedName);
    }

    @Override
    protected void attachListener() {
        JTextComponent component = getComponent();
        // The listener is bound to the component returned at this moment; edits in any other
        // instance are not reported.
        component.getDocument().addDocumentListener(new TextFieldDocumentListener(this, component));
    }

    @Override
    protected Object getValue() {
        return getTextOrNull();
    }

    protected String getTextOrNull() {
        return Strings.emptyToNull(getComponent().getText());
    }

    @Override
    protected Component getView() {
        return getComponent();
    }

    protected abstract JTextComponent getComponent();
}
