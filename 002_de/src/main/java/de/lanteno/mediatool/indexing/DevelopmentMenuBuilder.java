/*
 * Assembles the development menu from actions that are each given this builder, so they can reach
 * the logger, volume manager, window registry and application through package-private fields.
 * Apart from MigLayout debugging, bound to the menu shortcut key plus D, the entries get only
 * whatever accelerator their action carries. The focus-owner entry is marked selected according to
 * whether focus debugging is active when the menu is built, and its action keeps that mark in step
 * afterwards.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing.debug.ActionNames;
import de.lanteno.ui.WindowRegistry;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to create the development menu.
 */
public class DevelopmentMenuBuilder extends MenuBuilder {
    /**
     * Package-visible so actions such as the browser stability test can log through it.
     */
    Logger logger = LoggerFactory.getLogger(DevelopmentMenuBuilder.class);
    private final MediaCache host;
    final MediaManager volumes;
    final WindowRegistry frames;
    final EventBus sink;
    final SwingApplication registry;

    public DevelopmentMenuBuilder(
        MediaCache host,
        MediaManager volumes,
        WindowRegistry frames,
        EventBus sink,
        SwingApplication registry) {
        this.host = host;
        this.volumes = volumes;
        this.frames = frames;
        this.sink = sink;
        this.registry = registry;
    }

    @Override
    public JMenu buildMenu() {
        // Entries built with createNamedItem get the text given here; those built with createItem
        // take their text from the title passed to the action's constructor.
        JMenu menu = createMenu("Development");
        menu.add(createNamedItem("Query Index", new QueryIndexAction(this)));
        menu.add(createNamedItem("Run GC", new RunGcAction(this)));
        menu.add(createItem(new DumpVolumesAction(this, "Dump volumes debug info")));
        menu.add(createItem(new ShowLeakInfoAction(this, "Show leak info")));
        menu.add(createItem(new ClearLeakStatsAction(this, "Clear leak stats")));
        menu.add(createNamedItem("Set window size/bounds", new SetWindowBoundsAction(this, menu)));
        menu.add(createNamedItem("Test Browser Stability", new BrowserStabilityAction(this)));

        // The signal entries sit in their own submenu, which is added to the main menu like any
        // other item.
        JMenu sendSignalMenu = new JMenu("Send signal");
        sendSignalMenu.add(createNamedItem("SIGABRT", new SendSigAbrtAction(this)));
        sendSignalMenu.add(createNamedItem("SIGSEGV", new SendSigSegvAction(this)));
        menu.add(sendSignalMenu);

        menu.add(createNamedItem("Cause unhandled error", new UnhandledErrorAction(this)));

        menu.addSeparator();
        menu.add(createMigLayoutDebugItem());
        menu.add(createFocusOwnerItem());
        menu.add(createFocusTraversalItem());
        return menu;
    }

    /**
     * Built directly as a plain JMenuItem with its action as listener, because the action rewrites
     * this item's text on each toggle.
     */
    private JMenuItem createMigLayoutDebugItem() {
        JMenuItem menuItem = new JMenuItem("Enable MigLayout Debugging");
        menuItem.addActionListener(new MigLayoutDebugAction(this, menuItem));
        menuItem.setAccelerator(createKeyStroke(KeyEvent.VK_D, 0));
        return menuItem;
    }

    private JMenuItem createFocusTraversalItem() {
        return createNamedItem("Focus Traversal Policy", new FocusTraversalPolicyAction(this));
    }

    private JMenuItem createFocusOwnerItem() {
        JMenuItem menuItem;
        menuItem = new JMenuItem("Focus Owner");
        menuItem.addActionListener(new FocusOwnerAction(this, menuItem));
        menuItem.setSelected(isFocusOwnerActive());
        return menuItem;
    }

    /**
     * Focus debugging counts as active exactly while ActionNames holds a focus listener.
     */
    final boolean isFocusOwnerActive() {
        return ActionNames.focusListener != null;
    }
}
