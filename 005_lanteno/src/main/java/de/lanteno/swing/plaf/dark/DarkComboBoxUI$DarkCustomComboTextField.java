package de.lanteno.swing.plaf.dark;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

import org.jdesktop.swingx.prompt.PromptSupport;

/**
 * Text field used as the editor of an editable combo box. Its prompt starts as the renderer's
 * empty text, or null for other renderers.
 */
class DarkComboBoxUI$DarkCustomComboTextField extends JTextField {

	final DarkComboBoxUI owner;
	private final DarkComboBoxUI$DarkComboBoxEditor editor;

	public DarkComboBoxUI$DarkCustomComboTextField(DarkComboBoxUI ui, DarkComboBoxUI$DarkComboBoxEditor editor) {
		super();

		this.owner = ui;
		this.editor = editor;

		String placeholder = null;
		final ListCellRenderer renderer = ui.comboBox.getRenderer();
		if (renderer instanceof DarkComboBoxRenderer) {
			placeholder = ((DarkComboBoxRenderer) renderer).getEmptyText();
		}

		PromptSupport.init(placeholder, null, null, this);

		final InputMap inputMap = this.getInputMap();

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), ui.selectNextAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), ui.selectNextAction);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), ui.selectPreviousAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), ui.selectPreviousAction);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), ui.homeAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), ui.endAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), ui.pageUpAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), ui.pageDownAction);

		// The field's own accept action is fetched before ENTER is rebound, so the new Enter
		// handler can delegate to it.
		final Action defaultEnterAction = this.getActionMap().get("notify-field-accept");

		inputMap.put(KeyStroke.getKeyStroke("ENTER"),
				new DarkComboBoxUI$DarkCustomComboTextField$1(this, editor, defaultEnterAction));
	}

	/**
	 * True only while setText actually changes the text. The editor reads it to tell programmatic
	 * changes from typing.
	 */
	boolean settingText;

	@Override
	public void setText(String s) {
		// Unchanged text, or a selection sync in progress, skips the update. No document events
		// fire then, so no sync loop starts.
		if (getText().equals(s) || editor.updatingSelection) {
			return;
		}

		settingText = true;
		super.setText(s);
		settingText = false;
	}
}
