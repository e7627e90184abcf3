package de.lanteno.mediatool.navigator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseListener extends MouseAdapter
{
   final CategoryPanel panel;

   PopupMouseListener(CategoryPanel panel)
   {
      this.panel = panel;
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
      // Checked on press only. On platforms where the popup trigger comes with the release, this
      // listener shows no menu.
      if (e.isPopupTrigger())
      {
         panel.getComponentPopupMenu().show(e.getComponent(), e.getX(), e.getY());
      }
   }
}
