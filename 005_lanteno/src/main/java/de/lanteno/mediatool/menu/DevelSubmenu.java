/*
 * Builds the Development menu of diagnostic and crash-test items. createMenu adds a fixed list of
 * action items and a nested signal submenu. It adds an optional UNC item, then, after a separator,
 * three toggle or inspection items. Each action receives this submenu, which is why the services
 * and context are held in package-private fields the actions can read.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.config.AppContext;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.event.EventBus;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.mediamanager.Feature;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.platform.Platform;
import de.lanteno.solr.SolrContainer;
import de.lanteno.swing.ActionCheckBoxMenuItem;
import de.lanteno.swing.ActionItem;
import de.lanteno.swing.MenuBuilder;
import de.lanteno.swing.util.FocusTracker;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SwingMenuItemInMenuWithIcon")
public class DevelSubmenu extends Submenu {
    private final MetadataCache debugInfo;
    final ProviderRegistry settings;
    final SolrContainer window;
    final EventBus eventBus;
    private final AppContext preferences;
    final Application context;

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    Logger logger = LoggerFactory.getLogger(DevelSubmenu.class);

    public DevelSubmenu(MetadataCache debugInfo, ProviderRegistry settings,
                        SolrContainer applicationWindow, EventBus eventBus, AppContext preferences, Application context) {
        this.debugInfo = debugInfo;
        this.settings = settings;
        this.window = applicationWindow;
        this.eventBus = eventBus;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public JMenu createMenu() {
        // Item labels are passed as literals, so only the menu title goes through Resources.
        JMenu devel = MenuBuilder.createMenu(Resources.getMessage("_Development"));

        devel.add(new ActionItem(new QueryIndexAction(this, "Query Index")));
        devel.add(new ActionItem(new RunGcAction(this, "Run GC")));
        devel.add(new ActionItem(new DumpVolumesAction(this, "Dump volumes debug info")));
        devel.add(new ActionItem(new ShowLeakInfoAction(this, "Show leak info")));
        devel.add(new ActionItem(new ClearLeakStatsAction(this, "Clear leak stats")));
        devel.add(new ActionItem(new SetWindowBoundsAction(this, "Set window size/bounds", devel)));
        devel.add(new ActionItem(new TestBrowserStabilityAction(this, "Test Browser Stability")));
        JMenu sig = new JMenu("Send signal");
        sig.add(new ActionItem(new SendSigabrtAction(this, "SIGABRT")));
        sig.add(new ActionItem(new SendSigsegvAction(this, "SIGSEGV")));
        devel.add(sig);
        devel.add(new ActionItem(new JniCrashAction(this, "JNI Crash")));

        devel.add(new ActionItem((new UnhandledErrorAction(this, "Cause unhandled error"))));
        devel.add(new ActionItem((new OomAction(this, "Cause OOM Exception"))));

        // The UNC item appears only on Windows, and only when the UNC_SUPPORT feature is enabled
        // in the preferences context.
        if (Platform.isWindows() && preferences.isEnabled(Feature.UNC_SUPPORT)) {
            devel.add(new ActionItem(new CreateUncResourceAction(this, "Create UNC resource...", devel)));
        }

        devel.add(new ActionItem(new ShowMachineInfoAction(this, "Show machine info...")));
        // The separator splits the one-shot actions above from the debugging toggle and focus
        // inspectors below it.
        devel.addSeparator();
        devel.add(createMigLayoutItem());
        devel.add(this.createFocusOwnerItem());
        devel.add(createFocusTraversalItem());
        return devel;
    }

    private JMenuItem createMigLayoutItem() {
        BaseAction migDebugAction = new ToggleMigLayoutDebugAction(this, "Enable MigLayout Debugging");
        // Unlike most items here, which are built from the action alone, this one also passes a
        // string id to ActionItem.
        return new ActionItem("DevelToggleMigLayoutDebug", migDebugAction);
    }

    /**
     * Declared without a body; a call throws UnsatisfiedLinkError unless a loaded native library
     * provides it.
     */
    static native void crashJNI();

    private JMenuItem createFocusTraversalItem() {
        return new ActionItem(new FocusTraversalPolicyAction(this, "Focus Traversal Policy"));
    }

    private JMenuItem createFocusOwnerItem() {
        BaseAction focusOwner = new FocusOwnerAction(this, "Focus Owner");
        // The check box starts checked only when a FocusTracker instance exists at menu creation,
        // and this code does not update it later.
        focusOwner.setSelected(this.isFocusOwnerAvailable());
        return new ActionCheckBoxMenuItem(focusOwner);
    }

    /**
     * Focus-owner inspection counts as available when the static FocusTracker.instance is
     * non-null.
     */
    final boolean isFocusOwnerAvailable() {
        return FocusTracker.instance != null;
    }
}
