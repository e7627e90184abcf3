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
      // Checked on press and on release, since platforms differ in which event carries the
      // popup trigger.
      if (e.isPopupTrigger())
      {
         panel.getComponentPopupMenu().show(e.getComponent(), e.getX(), e.getY());
      }
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      mousePressed(e);
   }
}
