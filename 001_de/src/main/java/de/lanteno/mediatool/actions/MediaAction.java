package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Binding2(AddToWorkspaceAction.class)
public interface MediaAction extends Action {
    /**
     * Interface fields are static, so this one logger is shared by every implementer.
     */
    Logger logger = LoggerFactory.getLogger(MediaAction.class);
}
