/*
 * Builds a development menu of diagnostic, signal and crash-inducing actions. Each action is
 * constructed with a back-reference to this menu. buildMenu adds the plain items, then a nested
 * "Send signal" submenu, more crash and info items, and after a separator three layout and focus
 * debugging items. The focus-owner toggle takes its checked state from the static FocusTracker
 * field once, when its item is built.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.framework.events.EventBus;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.Resources;
import de.lanteno.support.CacheLocator;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.ToggleMenuItem;
import de.lanteno.swing.focus.FocusTracker;
import de.lanteno.ui.actions.NamedAction;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelSubmenu extends AbstractMenu {

    private final MetaDataCache frame;
    /**
     * These fields have package visibility, unlike frame, so other classes in this package can
     * read them directly through an instance.
     */
    final VolumeService mediaComponents;
    final CacheLocator support;
    final EventBus diagnostics;
    final ActionRegistry injector;
    Logger logger = LoggerFactory.getLogger(DevelSubmenu.class);

    public DevelSubmenu(MetaDataCache frame, VolumeService mediaComponents, CacheLocator support, EventBus diagnostics, ActionRegistry injector) {
        this.frame = frame;
        this.mediaComponents = mediaComponents;
        this.support = support;
        this.diagnostics = diagnostics;
        this.injector = injector;
    }

    @Override
    public JMenu buildMenu() {
        JMenu menu = MenuFactory.createMenu(Resources.getString("_Development"));

        menu.add(new ActionMenuItem(new QueryIndexAction(this, "Query Index")));
        menu.add(new ActionMenuItem(new RunGcAction(this, "Run GC")));
        menu.add(new ActionMenuItem(new DumpVolumesAction(this, "Dump volumes debug info")));
        menu.add(new ActionMenuItem(new ShowLeakInfoAction(this, "Show leak info")));
        menu.add(new ActionMenuItem(new ClearLeakStatsAction(this, "Clear leak stats")));
        // Besides the owner, this action also receives the menu being built.
        menu.add(new ActionMenuItem(new SetWindowBoundsAction(this, "Set window size/bounds", menu)));
        menu.add(new ActionMenuItem(new TestBrowserStabilityAction(this, "Test Browser Stability")));

        JMenu sendSignal = new JMenu("Send signal");
        sendSignal.add(new ActionMenuItem(new SigAbrtAction(this, "SIGABRT")));
        sendSignal.add(new ActionMenuItem(new SigSegvAction(this, "SIGSEGV")));
        menu.add(sendSignal);

        menu.add(new ActionMenuItem(new JniCrashAction(this, "JNI Crash")));
        menu.add(new ActionMenuItem(new UnhandledErrorAction(this, "Cause unhandled error")));
        menu.add(new ActionMenuItem(new OomAction(this, "Cause OOM Exception")));
        menu.add(new ActionMenuItem(new MachineInfoAction(this, "Show machine info...")));

        menu.addSeparator();

        menu.add(createMigLayoutDebugItem());
        menu.add(createFocusOwnerItem());
        menu.add(createFocusTraversalItem());

        return menu;
    }

    /**
     * Native method resolved from a loaded native library. Calling it without a library that
     * provides it throws UnsatisfiedLinkError.
     */
    static native void crashJNI();

    private JMenuItem createMigLayoutDebugItem() {
        MigLayoutDebugAction action = new MigLayoutDebugAction(this, "Enable MigLayout Debugging");
        // Unlike most items above, this one is registered under an explicit id string.
        ActionMenuItem item = new ActionMenuItem("DevelToggleMigLayoutDebug", action);

        return item;
    }

    private JMenuItem createFocusTraversalItem() {
        return new ActionMenuItem(new FocusTraversalPolicyAction(this, "Focus Traversal Policy"));
    }

    private JMenuItem createFocusOwnerItem() {
        NamedAction action = new FocusOwnerAction(this, "Focus Owner");
        // The initial checked state is read once here. Later focus changes are not pushed into the
        // action by this method.
        action.setSelected(hasFocusOwner());
        ToggleMenuItem item = new ToggleMenuItem(action);
        return item;
    }

    /**
     * True whenever the static focusOwner field holds any object at all.
     */
    final boolean hasFocusOwner() {
        Object focusOwner = FocusTracker.focusOwner;
        return focusOwner != null;
    }
}
