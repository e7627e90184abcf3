/*
 * Guards that throw IllegalArgumentException when called on, or off, the Swing event dispatch
 * thread, against what the caller requires.
 */
package de.lanteno.swing;

import javax.swing.SwingUtilities;

public class EdtChecks {

    public static void assertEdt() {
      if(!SwingUtilities.isEventDispatchThread()){
        throw new IllegalArgumentException("Calling thread is not EDT");
      }
    }

    public static void assertNotEdt() {
      if(SwingUtilities.isEventDispatchThread()){
        throw new IllegalArgumentException("Calling thread is EDT");
      }
    }
}
