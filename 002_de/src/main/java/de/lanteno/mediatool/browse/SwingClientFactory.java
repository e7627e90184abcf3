package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.player.Player;
import de.lanteno.mediatool.player.PlayerSection;
import de.lanteno.mediatool.player.SectionPlayer;
import de.lanteno.swing2.SwingApplication;

/**
 * Creation station for all things Swing.
 */
public class SwingClientFactory implements ColorPanelHost {

    /**
     * Set only by configure; getInstance throws until then.
     */
    private static SwingClientFactory instance;

    /**
     * Gets the singleton instance of this class.
     * 
     * @return the singleton instance
     */
    public static SwingClientFactory getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SwingClientFactory needs to be configured first");
        }
        return instance;
    }

    /**
     * Sets the singleton instance of this class.
     * 
     * @param context the action context
     */
    public static void configure(SwingApplication context) {
        // Only the first call takes effect, and later contexts are silently ignored.
        if (instance == null) {
            instance = new SwingClientFactory(context);
        }
    }

    private SwingApplication context;

    private SwingClientFactory(SwingApplication context) {
        this.context = context;
    }

    /**
     * Each getter builds a new object per call, and nothing is cached.
     */
    @Override
    public ColorPanelView getView() {
        return new DefaultColorPanelView();
    }

    @Override
    public CollapsibleComponent getSettings() {
        return new DefaultCollapsibleComponent();
    }

    @Override
    public Player getPlayerFor(PlayerSection section) {
        return new SectionPlayer(context, section);
    }
}
