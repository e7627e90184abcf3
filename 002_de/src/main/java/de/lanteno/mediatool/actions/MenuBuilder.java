/*
 * Static helpers that build ActionList trees for the browser's menus (set, tag, untag, rating,
 * export, import, send-to, open-with), and turn such a tree into Swing menu items. Actions come
 * from the application's action factory, or from child injection containers whose modules bind the
 * selection, a label and a flag for one menu entry. Open-with menus ask the platform for the
 * default and all capable applications inside an autorelease pool, then sort and disambiguate the
 * results. In every tree ActionList.noOp marks a separator and a nested ActionList becomes a
 * submenu.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;
import de.lanteno.apple.frameworks.applicationservices.ApplicationLookup;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.files.MediaFile;
import de.lanteno.files.ModifiableFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerFilters;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.mediatool.browser.action.ExportFcpXmlAction;
import de.lanteno.mediatool.browser.action.ExportFcpXmlAction2;
import de.lanteno.mediatool.browser.action.ExportTargetApp;
import de.lanteno.mediatool.browser.action.ImportMovieAction;
import de.lanteno.mediatool.browser.action.SetRatingAction;
import de.lanteno.mediatool.browser.action.TagAsActionApi;
import de.lanteno.mediatool.browser.action.UntagActionApi;
import de.lanteno.mediatool.dialogs.ExportMarkerExcelAction;
import de.lanteno.mediatool.export.ExportStillsAction;
import de.lanteno.mediatool.transcoding.OptionValue;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.inject.Container2;
import de.lanteno.inject.Module2;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuBuilder {

	private static final Logger log = LoggerFactory.getLogger(MenuBuilder.class);


	/**
	 * The three entries are looked up by key in the given map; a missing key yields a disabled
	 * placeholder, so the menu always has exactly three items.
	 */
	public static ActionList createSetMenu(ActionMap actionMap) {
		ActionList setMenu = new ActionList("Set");

		setMenu.add(getOrCreateAction(actionMap, "Inpoint"));
		setMenu.add(getOrCreateAction(actionMap, "Outpoint"));
		setMenu.add(getOrCreateAction(actionMap, "Marker"));

		return setMenu;
	}


	/**
	 * A null map counts as empty. A found action has its NAME overwritten with the key, which
	 * changes the shared instance held in the map.
	 */
	private static Action getOrCreateAction(ActionMap actionMap, String name) {
		Action action = null;
		if (actionMap != null) {
			action = actionMap.get(name);
		}

		if (action != null) {
			action.putValue(Action.NAME, name);
			return action;
		} else {
			return new DisabledAction(name);
		}
	}


	/**
	 * Offers one tag action per store tag not already common to the whole selection, then a final
	 * action with no tag. Example: store tags A, B and C with B common to all selected items gives
	 * A, C and the final entry.
	 */
	public static ActionList createTagAsMenu(MetadataStore store, Selectable<MediaFile> selectable, SwingApplication actionFactory, final SelectionAnalysis selectionAnalysis) {
		ActionList tagAs = new ActionList(Resources.getString("Browser.Actions.TagAs"));
		List<CacheKey> tagsOfSelection = selectionAnalysis.getCommonTags();
		for (CacheKey tag : store.getAllTags()) {
			if (!tagsOfSelection.contains(tag)) {
				tagAs.add(actionFactory.getAction(TagAsActionApi.class, selectable, tag));
			}
		}
		tagAs.add(actionFactory.getAction(TagAsActionApi.class, selectable));
		return tagAs;
	}


	/**
	 * Lists every tag found on any selected item plus a final entry without a tag; if no item has
	 * tags, only the disabled none entry appears.
	 */
	public static ActionList createRemoveTagMenu(Selectable<MediaFile> selectable, SwingApplication app, SelectionAnalysis selectionAnalysis) {
		final ActionList removeTag = new ActionList(Resources.getString("Browser.Actions.RemoveTag"));
		List<CacheKey> tagsInSelection = selectionAnalysis.getAnyTags();
		if (!tagsInSelection.isEmpty()) {
			for (CacheKey tag : tagsInSelection) {
				removeTag.add(app.getAction(UntagActionApi.class, selectable, tag));
			}
			removeTag.add(app.getAction(UntagActionApi.class, selectable));
		} else {
			removeTag.add(createNoneAction());
		}
		return removeTag;
	}


	public static ActionList createRatingMenu(Selectable<MediaFile> selectable, SwingApplication app) {
		ActionList setRating = new ActionList(Resources.getString("Browser.Actions.Rating"));
		// Counts down from 5 to -1, so seven rating entries are built with the highest first.
		for (int r = 5; r >= -1; --r) {
			setRating.add((SetRatingAction) app.getAction(SetRatingAction.class, selectable, Rating.fromValue(r)));
		}
		return setRating;
	}


	public static ActionList createExportMenu(FeatureToggles features, PresetManager presets, SwingApplication factory, final SelectionAnalysis selectionAnalysis) {
		ActionList exportMenu = new ActionList(Resources.getString("Browser.Actions.Export"));
		// mod1 binds Selectable to the wrapped selection; each export entry gets its own child
		// container combining mod1 with a module that binds its String label and boolean flag for
		// injection.
		Module2 mod1 = binder -> binder.bind(Selectable.class, Suppliers.ofInstance(ItemWrappers.wrapSelection(selectionAnalysis)));
		Container2 injector = factory.getInjector();
		Module2 mod2 = binder -> {
			binder.bind(String.class, Suppliers.ofInstance(Resources.getString("Browser.Actions.Export.FCPXml")));
			binder.bind(boolean.class, Suppliers.ofInstance(false));
		};
		// Both export entries here bind the flag to false, while the send-to menu binds it to
		// true.
		exportMenu.add(injector.createChild(mod1, mod2).getInstance(ExportFcpXmlAction.class));

		Module2 mod3 = binder -> {
			binder.bind(String.class, Suppliers.ofInstance(Resources.getString("Browser.Actions.Export.FCPXXml")));
			binder.bind(boolean.class, Suppliers.ofInstance(false));
		};
		exportMenu.add(injector.createChild(mod1, mod3).getInstance(ExportFcpXmlAction2.class));

		// The stills export is offered only for selections with video, the marker spreadsheet
		// export for video or audio.
		if (selectionAnalysis.hasVideo()) {
			exportMenu.add(factory.getActionInstance(ExportStillsAction.class,
					ItemWrappers.wrapSelection(selectionAnalysis),
					Resources.getString("Browser.Actions.Export.MarkersAsStills")));
		}

		if (selectionAnalysis.hasVideo() || selectionAnalysis.hasAudio()) {
			ExportMarkerExcelAction action = factory.getInjector().getInstance(ExportMarkerExcelAction.class).setItems(ItemWrappers.wrapItems(selectionAnalysis.selection()));
			action.putValue(Action.NAME, Resources.getString("Browser.Actions.Export.Excel"));
			exportMenu.add(action);
		}

		{
			// The option value is enabled and carries a file name pattern for the subclip outputs.
			OptionValue codecSpec = new OptionValue();
			codecSpec.enabled = true;
			codecSpec.label = "${basename}-subclip-${index.twoDigit}.${extension}";
			// The lambda turns each "subclip" marker of each selected item into one SourceItem
			// spanning the marker's start to end, wrapping checked exceptions as RuntimeException.
			// Example: two files with three and zero such markers give three items. Scaling is
			// forced to GIVEN_LIMITS.
			final ActionList subclips = TranscodingMenuBuilder.buildMenu(factory, presets, null, () -> {
				try {
					List<SourceItem> items = new ArrayList<>();
					for (ViewItem i : selectionAnalysis.selection()) {
						MediaFile mf = i.getMediaSource();
						for (Marker2 m : mf.metadata(MediaItem.class).findItems(MarkerFilters.ofType("subclip"))) {
							items.add(new SourceItem(mf, m.start(), m.end()));
						}
					}
					return new ListSelection<SourceItem>(items);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}, null, settings -> settings.scaleOptions().setScaleMode(ScaleMode.GIVEN_LIMITS), codecSpec);
			subclips.putValue(Action.NAME, Resources.getString("Browser.Actions.Export.Subclips"));
			exportMenu.add(subclips);
		}
		return exportMenu;
	}


	public static ActionList createImportMenu(FeatureToggles features, SwingApplication actionFactory) {
		ActionList menu = new ActionList(Resources.getString("Actions.Import"));
		menu.add(actionFactory.getActionInstance(ImportMovieAction.class, "Final Cut XML..."));
		return menu;
	}


	public static ActionList createSendToMenu(FeatureToggles features, SwingApplication factory, final SelectionAnalysis selectionAnalysis) {
		ActionList sendto = new ActionList(Resources.getString("Browser.Actions.SendTo"));
		// One send-to entry per target whose getApplication is non-null, labelled with the
		// target's enum name and with the flag bound to true.
		for (ExportTargetApp target : ExportTargetApp.values()) {
			if (target.getApplication() != null) {
				Module2 mod1 = binder -> binder.bind(Selectable.class, Suppliers.ofInstance(ItemWrappers.wrapSelection(selectionAnalysis)));
				Module2 mod2 = binder -> {
					binder.bind(String.class, target::name);
					binder.bind(boolean.class, () -> true);
				};
				sendto.add(factory.getInjector().createChild(mod1, mod2).getInstance(ExportFcpXmlAction.class));
			}
		}
		// An extra entry using the second export action is added only when the platform finds an
		// application for that bundle name.
		if (ApplicationLookup.findApplicationByName("com.apple.FinalCut") != null) {
			Module2 mod1 = binder -> binder.bind(Selectable.class, Suppliers.ofInstance(ItemWrappers.wrapSelection(selectionAnalysis)));
			Module2 mod2 = binder -> {
				binder.bind(String.class, Suppliers.ofInstance("Final Cut Pro X"));
				binder.bind(boolean.class, Suppliers.ofInstance(true));
			};
			sendto.add(factory.getInjector().createChild(mod1, mod2).getInstance(ExportFcpXmlAction2.class));
		}
		return sendto;
	}


	/**
	 * Disabled entry whose label is the localized none text in angle brackets.
	 */
	protected static Action createNoneAction() {
		Action na = new PlaceholderAction("<" + Resources.getString("Actions.OpenWith.None") + ">");
		na.setEnabled(false);
		return na;
	}


	/**
	 * For one file: a null file yields only the none entry; otherwise the default application
	 * comes first, marked as default, then a separator if there was a default and other
	 * applications exist, then the remaining applications sorted.
	 */
	public static ActionList createOpenWithMenu(MediaFile file) {
		ActionList menu = new ActionList(Resources.getString("Browser.Actions.OpenWith"));

		if (file == null) {
			menu.add(createNoneAction());
			return menu;
		}

		// The file must be a ModifiableFile, since the cast precedes any check.
		String path = FileUtils.fromContent((ModifiableFile) file).getAbsolutePath();

		// The pool wraps all platform lookups and is drained after the menu is built.
		NSAutoreleasePool pool = NSAutoreleasePool.create();

		ApplicationDesc defaultApp = ApplicationLookup.findApplication(path);
		java.util.List<ApplicationDesc> apps = ApplicationLookup.listApplications(path);

		sortAndMarkDuplicates(defaultApp, apps);

		addDefaultOpenWith(path, menu, defaultApp);

		if (!apps.isEmpty()) {

			if (defaultApp != null) {
				menu.add(ActionList.noOp);
			}

			for (ApplicationDesc app : apps) {
				// The default application is already listed above and is skipped here.
				if (app.equals(defaultApp)) {
					continue;
				}
				OpenWithAction a = new OpenWithAction(app.getFullName(), path, app);
				menu.add(a);
			}



		}

		pool.drain();

		return menu;
	}


	/**
	 * For several files the platform is queried once per distinct lowercase extension, and every
	 * file without an extension is queried on its own. A default is kept only if all queried files
	 * agree, and the offered applications are the intersection of their lists. Example: a.mov,
	 * b.MOV and c.wav query only a.mov and c.wav; if their defaults differ, no default entry
	 * appears.
	 */
	public static ActionList createOpenWithMenuForSelection(Selection<MediaFile> selection) {
		Stopwatch all = Stopwatch.createStarted();
		ActionList menu = new ActionList(Resources.getString("Browser.Actions.OpenWith"));

		if (selection == null || selection.isEmpty()) {
			menu.add(createNoneAction());
			log.debug("Building open with menu for selection of {} items took {}", selection == null ? 0 : selection.size(), all);
			return menu;
		}

		ArrayList<File> paths = new ArrayList<>();

		List<ApplicationDesc> allApps = new ArrayList<>();

		// hasDefaultApp marks that the first result was taken, because a null defaultApp also
		// stands for no common default.
		boolean hasDefaultApp = false;
		ApplicationDesc defaultApp = null;

		boolean hasApps = false;

		int itemsChecked = 0;
		Set<String> extensionsFound = new HashSet<>();

		// Reused for every lookup; the summed milliseconds feed only the debug log.
		Stopwatch any = Stopwatch.createUnstarted();

		long elapsedDefault = 0;
		long elapsedAll = 0;

		NSAutoreleasePool pool = NSAutoreleasePool.create();

		for (MediaFile mediaFile : selection) {
			File f = FileUtils.fromContent((ModifiableFile) mediaFile);
			String path = f.getAbsolutePath();
			// Every file is collected, including those whose extension was already queried, so
			// each action opens the full selection.
			paths.add(f);
			String extension = FilenameUtils.getExtension(path).toLowerCase();
			if (Strings.isNullOrEmpty(extension) || !extensionsFound.contains(extension)) {
				++itemsChecked;
				if (!Strings.isNullOrEmpty(extension)) {
					extensionsFound.add(extension);
				}

				any.reset().start();
				ApplicationDesc aDefaultApp = ApplicationLookup.findApplication(path);
				elapsedDefault += any.stop().elapsed(TimeUnit.MILLISECONDS);

				any.reset().start();
				java.util.List<ApplicationDesc> apps = ApplicationLookup.listApplications(path);
				elapsedAll += any.stop().elapsed(TimeUnit.MILLISECONDS);

				if (!hasDefaultApp) {
					hasDefaultApp = true;
					defaultApp = aDefaultApp;
				} else {
					// Once the defaults disagree, or one file has none, defaultApp stays null.
					if (defaultApp != null && !defaultApp.equals(aDefaultApp)) {
						defaultApp = null;
					}
				}

				if (!hasApps) {
					hasApps = true;

					// The first list seeds the set; later lists narrow it with retainAll, which
					// uses equals.
					allApps.addAll(apps);
				} else {
					allApps.retainAll(apps);
				}

			}
		}

		sortAndMarkDuplicates(defaultApp, allApps);

		addDefaultOpenWithFiles(paths, menu, defaultApp);

		if (!allApps.isEmpty()) {
			if (defaultApp != null) {
				menu.add(ActionList.noOp);
			}

			for (ApplicationDesc app : allApps) {
				if (app.equals(defaultApp)) {
					continue;
				}
				OpenFilesWithAction a = new OpenFilesWithAction(app.getFullName(), paths, app);
				menu.add(a);
			}

		}

		log.debug("Open with context menu timings: defaultApps={}ms, allApps={}ms", elapsedDefault, elapsedAll);
		log.debug("Count of items processed for open with menu: {}", itemsChecked);
		log.debug("Extensions processed: {}", extensionsFound);

		pool.drain();

		log.debug("Building open with menu for selection of {} items took {}", selection.size(), all);

		return menu;
	}


	/**
	 * Sorts the list by display name using the locale's collator, then flags entries to be shown
	 * with version wherever two display names clash. Because sorting puts equal names next to each
	 * other, comparing with the previous non-default entry finds each clash; an entry with the
	 * same name as the default flags both it and the default.
	 */
	private static void sortAndMarkDuplicates(ApplicationDesc defaultApp, java.util.List<ApplicationDesc> apps) {
		final Collator collator = Collator.getInstance();
		Collections.sort(apps, (o1, o2) -> {
			return collator.compare(o1.getDisplayName(), o2.getDisplayName());
		});

		// folding is done after sorting
		String defaultName = defaultApp == null ? null : defaultApp.getDisplayName();
		ApplicationDesc lastApp = null;
		for (ApplicationDesc app : apps) {
			if (app.equals(defaultApp)) {
				continue;
			}
			String name = app.getDisplayName();

			if (lastApp != null && name.equals(lastApp.getDisplayName())) {
				app.setIdentifyWithVersion(true);
				if (lastApp != null) {
					lastApp.setIdentifyWithVersion(true);
				}

			}
			if (name.equals(defaultName)) {
				defaultApp.setIdentifyWithVersion(true);
				app.setIdentifyWithVersion(true);
			}

			lastApp = app;
		}
	}


	/**
	 * The default entry's label is the full name followed by the localized default word in
	 * parentheses.
	 */
	private static void addDefaultOpenWith(String path, ActionList menu, ApplicationDesc defaultApp) {
		if (defaultApp != null) {
			OpenFileAction2 a = new OpenFileAction2(defaultApp.getFullName() + " (" + Resources.getString("Default") + ")", path, defaultApp);
			menu.add(a);
		}
	}


	private static void addDefaultOpenWithFiles(List<File> files, ActionList menu, ApplicationDesc defaultApp) {
		if (defaultApp != null) {
			OpenFilesAction a = new OpenFilesAction(defaultApp.getFullName() + " (" + Resources.getString("Default") + ")", files, defaultApp);
			menu.add(a);
		}
	}


	/**
	 * The submenu's enabled state is copied from the list once, at build time.
	 */
	public static JMenu createMenu(ActionList actionList) {
		JMenu menu = new JMenu((String) actionList.getValue(Action.NAME));
		menu.setEnabled(actionList.isEnabled());
		populateMenu(actionList, menu);
		return menu;
	}


	/**
	 * noOp is matched by identity and becomes a separator, nested lists recurse through
	 * createMenu, and every other action becomes an ActionMenuItem with its accelerator taken from
	 * the action.
	 */
	public static void populateMenu(ActionList actionList, JMenu menu) {
		for (Action action : actionList) {
			if (action == ActionList.noOp) {
				menu.addSeparator();
			} else if (action instanceof ActionList) {
				menu.add(createMenu((ActionList) action));
			} else {
				JMenuItem menuItem = new ActionMenuItem((String) action.getValue(Action.NAME), action);
				menuItem.setAction(action);
				menuItem.setAccelerator((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
				menu.add(menuItem);
			}
		}
	}


	/**
	 * Same as populateMenu, but top-level items are ActionMenuItemDelegate; submenus still go
	 * through createMenu, so their items are ActionMenuItem.
	 */
	public static void populatePopupMenu(ActionList actionList, JPopupMenu menu) {
		for (Action action : actionList) {
			if (action == ActionList.noOp) {
				menu.addSeparator();
			} else if (action instanceof ActionList) {
				menu.add(createMenu((ActionList) action));
			} else {
				JMenuItem menuItem = new ActionMenuItemDelegate((String) action.getValue(Action.NAME), action);
				menuItem.setAction(action);
				menuItem.setAccelerator((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
				menu.add(menuItem);
			}
		}
	}
}
