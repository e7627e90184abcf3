/*
 * An open action labelled from the resource bundle. When performed, its only effect is to switch
 * the browse view into detail mode.
 */
package de.lanteno.mediatool.actions;

import javax.annotation.Nullable;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.content.RegularFile;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DefaultOpenAction extends AbstractAction implements OpenAction {
    @DeprecatedMarker private SwingApplication context;
    private Selection<RegularFile> selection;

    public DefaultOpenAction(@Nullable @DeprecatedMarker Selection<RegularFile> selection) {
        super(Resources.getString("Browser.Actions.Open"));
        this.selection = selection;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The browse view is resolved through the application's injector at the moment the action
        // runs, not when it is constructed.
        context.getInjector().getInstance(BrowseView.class).setViewMode(ViewMode.DETAIL);
    }
}
