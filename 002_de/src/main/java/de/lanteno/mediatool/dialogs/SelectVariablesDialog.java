/*
 * Lets the user pick one Variable from a set that is shown in ascending order, with the picked
 * variable's description in a wrapped text area. A selection listener keeps the selected field and
 * the text area in step. A double-click, handled by VariableListMouseListener, confirms the
 * dialog. The result is the last selected variable, or null if nothing is selected.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.base.Comparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.swing.builder.BaseDialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for choosing one variable and showing its description.
 *
 */
public class SelectVariablesDialog extends BaseDialog
{
	Logger log = LoggerFactory.getLogger(SelectVariablesDialog.class.getName());
	/**
	 * Stays null until a list selection is made, and returns to null when the selection is
	 * cleared.
	 */
	private Variable selected;

	private final Set<Variable> variables;

	public SelectVariablesDialog(final Window owner, final String title, final Set<Variable> variables)
	{
		super(owner, title);
		this.variables = variables;
		setMinimumSize(new Dimension(250, 410));
	}

	@Override
	protected void layoutContent(final Container container)
	{
		container.setLayout(new MigLayout("fill, wmin 200, hmin 350, wrap 1"));
		
		// The set is sorted once into an array, so the list keeps the order and contents it had
		// when the dialog was laid out.
		final JList<Variable> list = new JList<>(variables.stream().sorted(Comparators.ascendingOrder()).toArray(o->new Variable[o]));
		final JTextArea area = new JTextArea(4, 30);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		
		// Single selection makes getSelectedValue the only chosen variable.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e->
		{
			selected = list.getSelectedValue();
			// A cleared selection sets null, which empties the description area.
			area.setText(selected != null ? selected.getDescription() : null);
		});
		list.addMouseListener(new VariableListMouseListener(this, list));
		
		container.add(new JLabel(Resources.getString("SelectVariablesDialog.Labels.ChooseVariable")+":"));
		container.add(new JScrollPane(list), "grow, push");
		
		container.add(new JLabel(Resources.getString("SelectVariablesDialog.Labels.VariableDescription")+":"), new CC().gapTop("15").wrap());
		
		container.add(new JScrollPane(area), "grow, push");
	}

	/**
	 * @return selected variable
	 */
	protected Variable getSelectedVariable()
	{
		return selected;
	}

	@Override
	protected Object getResult()
	{
		return getSelectedVariable();
	}
}
