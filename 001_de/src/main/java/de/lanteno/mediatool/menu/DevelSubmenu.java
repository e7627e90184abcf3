/*
 * Builds the Development menu of diagnostic and crash-test actions. Each action receives this
 * submenu, and through it can reach the package-visible index control, Solr manager, event bus and
 * application fields. The last three entries come after a separator and toggle or print Swing
 * layout and focus debugging. The focus owner item starts checked when FocusDebug already has a
 * focus listener installed.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.indexing.ShowLeakInfoAction;
import de.lanteno.mediatool.indexing.ClearLeakStatsAction;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.solr.SolrManager;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.NamedCheckBoxMenuItem;
import de.lanteno.swing.async.FocusDebug;
import de.lanteno.ui.action.BaseAction;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelSubmenu extends MenuContributor {
	private final MediaMetadataCache mediaContext;
	final IndexControl mediaEngine;
	final SolrManager debugger;
	final EventBus bus;
	final SwingApplication injector;

	Logger logger = LoggerFactory.getLogger(DevelSubmenu.class);

	public DevelSubmenu(MediaMetadataCache mediaContext, IndexControl mediaEngine, SolrManager debugger,
			EventBus bus, SwingApplication injector) {
		this.mediaContext = mediaContext;
		this.mediaEngine = mediaEngine;
		this.debugger = debugger;
		this.bus = bus;
		this.injector = injector;
	}

	@Override
	public JMenu createMenu() {
		JMenu develMenu = MenuFactory.createMenu(Resources.getText("_Development"));
				
		// - open query terminal
		develMenu.add(new LocalizedMenuItem(new OpenQueryDialogItem(this, "Query Index")));
		// - garbage collect
		develMenu.add(new LocalizedMenuItem(new GarbageCollectAction(this, "Run GC")));
		// - status dump
		develMenu.add(new LocalizedMenuItem(new LogAllItemsAction(this, "Dump volumes debug info")));
		// - leak test
		develMenu.add(new LocalizedMenuItem(new ShowLeakInfoAction(this, "Show leak info")));
		develMenu.add(new LocalizedMenuItem(new ClearLeakStatsAction(this, "Clear leak stats")));
		// - window test
		develMenu.add(new LocalizedMenuItem(new SetWindowBoundsAction(this, "Set window size/bounds", develMenu)));
		// - browser test
		develMenu.add(new LocalizedMenuItem(new BrowserStabilityTestAction(this, "Test Browser Stability")));
		
		{
			// The two signal actions sit in their own nested submenu, which is added to the main
			// menu only after both entries are in place.
			JMenu raiseSignalSubmenu = new JMenu("Send signal");
			
			// - signal
			raiseSignalSubmenu.add(new LocalizedMenuItem(new RaiseAbortSignalAction(this, "SIGABRT")));
			// - sigsegv
			raiseSignalSubmenu.add(new LocalizedMenuItem(new RaiseFatalSignalAction(this, "SIGSEGV")));
			develMenu.add(raiseSignalSubmenu);
		}
		
		// - jni crash
		develMenu.add(new LocalizedMenuItem(new CrashJniItem(this, "JNI Crash")));
		
		// - example exception
		develMenu.add(new LocalizedMenuItem(new TestExceptionItem(this, "Cause unhandled error")));
		
		// - throw OOM
		develMenu.add(new LocalizedMenuItem(new MemoryExhaustionItem(this, "Cause OOM Exception")));

		// - show debug info window
		develMenu.add(new LocalizedMenuItem(new ShowDebugWindowItem(this, "Show machine info...")));
	
		develMenu.addSeparator();
		// - toggle mig debugging
		develMenu.add(createMigLayoutDebugItem());
		// - toggle focus listener
		develMenu.add(createFocusOwnerItem());
		// - print focus traversal policy
		develMenu.add(createFocusTraversalItem());
		return develMenu;
	}

	private JMenuItem createMigLayoutDebugItem() {
		BaseAction a = new MigLayoutDebugItem(this, "Enable MigLayout Debugging");
		// This is the only item here built with an explicit name, DevelToggleMigLayoutDebug.
		return new LocalizedMenuItem("DevelToggleMigLayoutDebug", a);
	}
	
	private JMenuItem createFocusTraversalItem() {
		BaseAction a = new PrintFocusOwnerItem(this, "Focus Traversal Policy");
		return new LocalizedMenuItem(a);
	}

	private JMenuItem createFocusOwnerItem() {
		BaseAction a = new ToggleSwingDebugItem(this, "Focus Owner");
		// Seeds the check box from the focus listener state, so it matches whether a listener is
		// installed when the menu is built. The toggle action decides how the listener changes.
		a.setSelected(hasFocusOwner());
		return new NamedCheckBoxMenuItem(a);
	}

	final boolean hasFocusOwner() {
		// Focus debugging counts as active exactly when the static FocusDebug.focusListener field
		// is non-null.
		return FocusDebug.focusListener != null;
	}

	/**
	 * Native method with no Java body. A call fails with UnsatisfiedLinkError unless a native
	 * library providing it has been loaded.
	 */
	static native void crashJNI();
}
