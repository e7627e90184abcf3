package de.lanteno.swing2;

/**
 * Callback for a QuitEvent, which carries no data beyond its type.
 */
public interface QuitListener {
    
    /**
     * @param e
     *            The QuitEvent which caused this method to be called.
     */
    public void onQuit(QuitEvent e);
}
