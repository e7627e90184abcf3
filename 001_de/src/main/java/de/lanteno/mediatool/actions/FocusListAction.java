/*
 * Action labelled for focusing the list. When fired, it clears the injected browser view's
 * selection through selectNone.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusListAction extends BaseAction
{
    private final BrowserView fileView;

    @Inject
    public FocusListAction(BrowserView fileView)
    {
        super(Resources.getText("View.Actions.Focus.List"));
        this.fileView = fileView;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        fileView.selectNone();
    }


}
