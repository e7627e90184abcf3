/*
 * An undo or redo action that forwards to the focused component's action under its key and labels
 * itself with the presentation name from the focused text document's UndoManager.
 */
package de.lanteno.swing;

import de.lanteno.swing.plaf.dark.UndoEditorKit;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

public class UndoRedoAction extends FocusedComponentAction
{
    private final boolean redo;

    public UndoRedoAction(String name)
    {
        // The name is used as the ActionMap key, not the label. While the super constructor runs,
        // redo is still false, so the first label is computed as undo until focus changes or the
        // name is looked up.
        super(name, false);
        redo = "redo-textfield".equals(name);
    }

    @Override
    protected void updateName()
    {
        super.updateName();

        JComponent comp = getFocusedComponent();
        if (!redo)
        {
        }
        if (comp != null && comp instanceof JTextComponent)
        {
            UndoManager undoManager = UndoEditorKit.getUndoManager(((JTextComponent) comp).getDocument());
            if (undoManager != null)
            {
                String name = redo ? undoManager.getRedoPresentationName() : undoManager.getUndoPresentationName();
                putValue(Action.NAME, name);
            } else
            {
                // The localized Undo or Redo text is used when the document has no UndoManager,
                // and likewise below when no text component has focus.
                putValue(Action.NAME, redo ? SwingResources.getText("Actions.Redo") : SwingResources.getText("Actions.Undo"));
            }
        } else
        {
            putValue(Action.NAME, redo ? SwingResources.getText("Actions.Redo") : SwingResources.getText("Actions.Undo"));
        }
    }
}
