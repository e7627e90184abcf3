package de.lanteno.mediatool.navigator.actions;

import de.lanteno.injection.annotations.Binding;

import javax.swing.Action;

/**
 * The Binding annotation ties this action interface to RemoveOthersFromViewActionImpl.
 */
@Binding(implementedBy=RemoveOthersFromViewActionImpl.class)
public interface RemoveOthersFromViewAction extends Action {
}
