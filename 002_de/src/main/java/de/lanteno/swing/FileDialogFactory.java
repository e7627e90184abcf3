/*
 * Creates an AWT FileDialog for a given owner window, choosing the Frame or Dialog constructor,
 * since FileDialog accepts only those owners.
 */
package de.lanteno.swing;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;

public class FileDialogFactory
{
    public static FileDialog createFileDialog(Window parent, String title, int mode)
    {
        if (parent == null)
        {
            // The cast selects the Frame constructor; a bare null would match both the Frame and
            // Dialog overloads.
            return new FileDialog((Frame) null, title, mode);
        } else if (parent instanceof Frame)
        {
            return new FileDialog((Frame) parent, title, mode);
        } else if (parent instanceof Dialog)
        {
            return new FileDialog((Dialog) parent, title, mode);
        } else
        {
            throw new IllegalArgumentException("FileDialog needs either a Frame or Dialog as parent");
        }
    }
}
