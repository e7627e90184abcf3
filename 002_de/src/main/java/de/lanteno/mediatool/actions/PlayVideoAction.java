/*
 * The play video action binding; its default implementation is DefaultPlayVideoAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DefaultPlayVideoAction.class)
public interface PlayVideoAction extends Action {
}
