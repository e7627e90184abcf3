/*
 * Developer menu action that deliberately uses up the heap.
 */
package de.lanteno.mediatool.menu;

import com.google.common.collect.Lists;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

class MemoryExhaustionItem extends BaseAction {
    final DevelSubmenu submenu;

    MemoryExhaustionItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    // Allocates memory until the VM runs out of heap.
    @Override
    public void actionPerformed(ActionEvent e) {
        ArrayList<int[]> builder = Lists.newArrayList(); 
        while (true) {
            // Each pass adds a 1,250,000-element int array (10000000/8, about 5,000,000 bytes),
            // and the list keeps all of them reachable, so the loop ends only with
            // OutOfMemoryError.
            builder.add(new int[10000000/8]);
        }
    }
}
