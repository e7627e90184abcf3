package de.lanteno.swing;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A {@link ActionPopupMenu} is a {@link JPopupMenu} but instead of using
 * {@link javax.swing.JMenuItem}s it uses {@link ActionMenuItem}s.
 */
public class ActionPopupMenu extends JPopupMenu {

	public ActionPopupMenu() {}

	public ActionPopupMenu(final String string) {
		super(string);
	}

	@Override
	protected JMenuItem createActionComponent(final Action action) {
		// JPopupMenu calls this for each added Action. The PopupActionItem asks this popup for its
		// property change listener.
		JMenuItem mi = new PopupActionItem(this, action);

		mi.setHorizontalTextPosition(SwingConstants.TRAILING);
		mi.setVerticalTextPosition(SwingConstants.CENTER);

		return mi;
	}


    @Override
    protected PropertyChangeListener createActionChangeListener(final JMenuItem item) {
        return super.createActionChangeListener(item);
    }
}
