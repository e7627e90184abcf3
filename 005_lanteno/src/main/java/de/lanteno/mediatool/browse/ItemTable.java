/*
 * Browse table that replaces the default scroll step on macOS with a small fixed amount, 4 scaled
 * by DpiScaler; on other platforms JXTable's own unit increment applies.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.process.Platform;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Rectangle;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

class ItemTable extends JXTable {
	final BrowsePanel owner;

	ItemTable(BrowsePanel owner, TableModel model) {
		super(model);
		this.owner = owner;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (Platform.isMac()) {
			return DpiScaler.scale(4);
		} else {
			return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
	}
}
