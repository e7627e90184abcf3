/*
 * Developer menu action that writes one log line of debug info for each volume the media engine
 * returns.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Predicates;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class LogAllItemsAction extends BaseAction {
    LogAllItemsAction(final DevelSubmenu submenu, final String name) {
      super(name);
      this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Predicates.alwaysTrue matches every volume, so findVolumes returns all of them unfiltered.
      submenu.mediaEngine.findVolumes(Predicates.alwaysTrue()).forEach(v -> submenu.logger.info(v.getDebugInfo()));
    }

    final DevelSubmenu submenu;
  }
