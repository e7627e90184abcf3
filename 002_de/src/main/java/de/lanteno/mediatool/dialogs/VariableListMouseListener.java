/*
 * Confirms a SelectVariablesDialog on a double-click in its variable list and logs the value
 * selected at that moment.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.mediatool.variables.Variable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class VariableListMouseListener extends MouseAdapter
{
	final JList<Variable> list;
	final SelectVariablesDialog dialog;

	VariableListMouseListener(final SelectVariablesDialog dialog, final JList<Variable> list)
	{
		this.dialog = dialog;
		this.list = list;
	}

	@Override
	public void mouseClicked(final MouseEvent e)
	{
		// Any click count above one counts, so a triple click also confirms; the result comes from
		// the dialog's selected field, which the selection listener sets.
		if (e.getClickCount() > 1)
		{
			dialog.log.debug("doubleclicked {}", list.getSelectedValue());
			dialog.ok();
		}
	}
}
