/*
 * Builds the History menu: back and forward navigation, a clear entry, and a "Recently visited"
 * section of up to 30 entries resolved from the history's state tokens. The constructor wires back
 * and forward enablement to the history's listeners and optionally maps mouse buttons 4 and 5 to
 * them. createMenu creates the fixed pool of recent items, and each time the menu opens,
 * refreshRecentList turns every state token into a Place, derives a title and icon, and adds or
 * removes pool items to match. Three parallel arrays, indexed by recent position, hold the pool.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.navigator.JobKind;
import de.lanteno.mediatool.navigator.PanelType;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.mediatool.place.DetailPlace;
import de.lanteno.mediatool.services.PathResolver;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.icon.FileIconBuilder;
import de.lanteno.swing.icon.FileKind;
import de.lanteno.swing.icon.FileState;
import de.lanteno.ui.history.SelectionHolder;
import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceService;

import java.awt.AWTEvent;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryMenu extends MenuContributor
{
  private final static Logger LOG = LoggerFactory.getLogger(HistoryMenu.class);
  /**
   * Upper bound on shown recent entries; the item, action and flag arrays are sized by it, so
   * tokens past index 29 are never shown.
   */
  private final static int MAX_RECENT_ITEMS = 30;
  /**
   * Icons are built on first use and then shared by every HistoryMenu instance.
   */
  private static Icon folderIcon = null;
  private static Icon videoIcon = null;
  private static Icon audioIcon = null;
  private static Icon imageIcon = null;
  private static Icon tasksIcon = null;

  final SelectionHolder history;
  final Action backAction = new HistoryBackAction(this, Resources.getText("History.Actions.Back"));
  final Action forwardAction = new HistoryForwardAction(this, Resources.getText("History.Actions.Forward"));
  /**
   * recentItems, recentActions and recentFlags are parallel: slot i holds the menu item, its
   * action, and whether that item is currently added to the menu.
   */
  private final JMenuItem[] recentItems = new JMenuItem[MAX_RECENT_ITEMS];
  private final Action[] recentActions = new Action[MAX_RECENT_ITEMS];
  private final PlaceService indexer;
  private final PathResolver mediaService;
  private final boolean[] recentFlags = new boolean[MAX_RECENT_ITEMS];
  private JMenu menu;
  private final Action clearAction = new HistoryClearAction(this, Resources.getText("History.Actions.Clear"));

  /**
   * @param history the history manager
   * @param indexer used to interpret the history items
   * @param pathResolver resolves containers and items of history entries
   */
  public HistoryMenu(
          @Nonnull SelectionHolder history,
          @Nonnull PlaceService indexer,
          @Nonnull PathResolver pathResolver)
  {
    super();
    Preconditions.checkNotNull(history);
    Preconditions.checkNotNull(indexer);
    Preconditions.checkNotNull(pathResolver);

    this.indexer = indexer;
    this.mediaService = pathResolver;

    this.history = history;
    // The listeners keep enablement in sync with later changes, and the next call sets the initial
    // state, which no listener event would report.
    history.addCanGoBackListener((oldValue, newValue) -> backAction.setEnabled(newValue));
    backAction.setEnabled(history.canGoBack());
    backAction.putValue(AbstractAction.SHORT_DESCRIPTION, Resources.getText("History.Actions.Back.Description"));

    history.addCanGoForwardListener((oldValue, newValue) -> forwardAction.setEnabled(newValue));
    forwardAction.setEnabled(history.canGoForward());
    forwardAction.putValue(AbstractAction.SHORT_DESCRIPTION, Resources.getText("History.Actions.Forward.Description"));

    // Mouse buttons 4 and 5 navigate back and forward
    if (Toolkit.getDefaultToolkit().areExtraMouseButtonsEnabled()
            && MouseInfo.getNumberOfButtons() > 3) {
      LOG.debug("Extra buttons are enabled, total number of buttons: {}", MouseInfo.getNumberOfButtons());
      Toolkit.getDefaultToolkit().addAWTEventListener(
              (AWTEvent event) -> {
                if (event instanceof MouseEvent) {
                  MouseEvent e = (MouseEvent) event;
                  // Reacting to release rather than press fires one navigation per click; buttons
                  // above 5 are logged but ignored.
                  if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() > 3) {
                    LOG.debug("Button no {} released", e.getButton());
                    if (e.getButton() == 4) {
                      // The enabled check keeps the extra buttons from navigating past either end
                      // of the history, just as the disabled menu items cannot.
                      if (backAction.isEnabled()) {
                        backAction.actionPerformed(new ActionEvent(event.getSource(),
                                ActionEvent.ACTION_PERFORMED, null));
                      }
                    } else if (e.getButton() == 5) {
                      if (forwardAction.isEnabled()) {
                        forwardAction.actionPerformed(new ActionEvent(event.getSource(),
                                ActionEvent.ACTION_PERFORMED, null));
                      }
                    }
                  }
                }
              }, MouseEvent.MOUSE_EVENT_MASK);
    }
  }

  /**
   * Lazily builds a readable, writable folder icon tinted with the shadow colour for folder and
   * location entries.
   */
  private static Icon folderIcon()
  {
    if (folderIcon == null) {
      folderIcon = FileIconBuilder.forKind(FileKind.FOLDER)
              .withStates(FileState.READABLE, FileState.WRITEABLE)
              .withOverrideColor(ThemeConstants.SHADOW)
              .build();
    }
    return folderIcon;
  }

  private static Icon videoIcon()
  {
    if (videoIcon == null) {
      videoIcon = SwingResources.getIcon(IconName.VIDEO.onHoverStart(), Size.REGULAR, ThemeConstants.SHADOW);
    }
    return videoIcon;
  }

  private static Icon audioIcon()
  {
    if (audioIcon == null) {
      audioIcon = SwingResources.getIcon(IconName.AUDIO.onHoverStart(), Size.REGULAR, ThemeConstants.SHADOW);
    }
    return audioIcon;
  }

  private static Icon imageIcon()
  {
    if (imageIcon == null) {
      imageIcon = SwingResources.getIcon(IconName.IMAGE.onHoverStart(), Size.REGULAR, ThemeConstants.SHADOW);
    }
    return imageIcon;
  }

  private static Icon tasksIcon()
  {
    if (tasksIcon == null) {
      tasksIcon = SwingResources.getIcon(IconName.TASKS.onHoverStart(), Size.REGULAR, ThemeConstants.SHADOW);
    }
    return tasksIcon;
  }

  @Override
  public JMenu createMenu()
  {
    // The menu reference is stored because refreshRecentList and clearRecentItem add and remove
    // items on it later, so createMenu must run before either.
    menu = MenuFactory.createMenu(Resources.getText("Menus.History"));

    menu.add(new LocalizedMenuItem("HistoryBack", backAction));
    menu.add(new LocalizedMenuItem("HistoryForward", forwardAction));
    menu.addSeparator();
    menu.add(new LocalizedMenuItem("HistoryClear", clearAction));
    menu.addSeparator();

    JMenuItem recentTitle = new JMenuItem(Resources.getText("Menus.History.RecentlyVisited"));
    recentTitle.setEnabled(false);
    menu.add(recentTitle);
    // The pool items are created here but not added; refreshRecentList adds only those whose entry
    // resolves to a title, after the disabled "Recently visited" heading.
    for (int i = 0; i < recentItems.length; i++) {
      Action action = new RecentItemAction(this, i);
      JMenuItem recentItem = new LocalizedMenuItem("HistoryRecentItem" + i, action);
      recentItems[i] = recentItem;
      recentActions[i] = action;
      recentFlags[i] = false;
    }

    // The listener refreshes enablement and the recent list each time the menu opens, so the list
    // is always rebuilt lazily rather than on every navigation.
    menu.addMenuListener(new HistoryMenuListener(this));

    return menu;
  }

  /**
   * The contents of the "Recently visited" subsection of the menu is refreshed
   * if it is being opened.
   */
  final void refreshRecentList()
  {
    // Fills slot i from the i-th recent state token. For example, with 3 tokens, slots 0 to 2 are
    // resolved and slots 3 to 29 are cleared and removed.
    Stopwatch sw = Stopwatch.createStarted();
    List<String> recentStates = history.recentStates();

    for (int i = 0; i < recentItems.length; i++) {

      JMenuItem recentItem = recentItems[i];
      Action action = recentActions[i];
      boolean recentItemAdded = recentFlags[i];

      // A token whose place yields an empty title, such as Place.NOWHERE, is treated like a
      // missing token and its slot is cleared.
      if (i < recentStates.size()) {
        String itemState = recentStates.get(i);

        Place itemPlace = indexer.fromToken(itemState);
        Pair<String, Icon> recentItemLabel = buildItemLabel(itemPlace);
        String recentItemTitle = recentItemLabel.first;
        LOG.debug("Title '{}' for state '{}'", recentItemTitle, itemState);

        if (!Strings.isNullOrEmpty(recentItemTitle)) {

          // Recently visited item still resolves to a title
          action.setEnabled(true);
          action.putValue(AbstractAction.NAME, recentItemTitle);
          recentItem.setText(recentItemTitle);
          recentItem.setIcon(recentItemLabel.second);

          // The flag stops an item from being added twice. A slot added for the first time is
          // appended at the end of the menu, after the items already present.
          if (!recentItemAdded) {
            menu.add(recentItem);
            recentFlags[i] = true;
          }
        } else {
          clearRecentItem(recentItem, action, i);
        }
      } else {
        clearRecentItem(recentItem, action, i);
      }
    }
    LOG.debug("Updating recent list took {}", sw.stop());
  }

  /**
   * Resets slot i to a disabled, unlabelled state and takes its item out of the menu, so the flag
   * matches menu membership again.
   */
  private void clearRecentItem(JMenuItem recentItem, Action action, int i)
  {
    action.setEnabled(false);
    action.putValue(AbstractAction.NAME, "");
    recentItem.setText(null);
    recentItem.setIcon(null);
    recentFlags[i] = false;
    menu.remove(recentItem);
  }

  /**
   * Derives the (title, icon) label for a place and returns an empty title when nothing resolves.
   * Detail places start with the selected item's file name and switch to the indexed title and a
   * media icon when the lookup succeeds. Activity requests get a folder icon plus a title chosen
   * by the type that the path parses to.
   */
  private Pair<String, Icon> buildItemLabel(Place itemPlace)
  {
    String title = "";
    Icon icon = null;

    if (itemPlace == Place.NOWHERE) {
    } else if (itemPlace instanceof DetailPlace) {
      DetailPlace detailActivity = (DetailPlace) itemPlace;
      String container = detailActivity.getSelectedPath();
      String itemPath = detailActivity.getSelectedItemPath();

      // A path that cannot be parsed only logs a warning and leaves the title empty, which later
      // removes the entry.
      try {
        FsPath m = FsPath.of(itemPath);
        title = m.getFileName();
      } catch (Exception ex) {
        LOG.warn("Error getting file name for '{}'", itemPath);
      }

      // Any exception during container or item lookup keeps the file-name title and no icon, so
      // the entry still shows with path information only.
      try {
        VolumeProvider resolvedContainer = mediaService.resolveContainer(container);
        ViewItem entry = mediaService.findItem(resolvedContainer, itemPath);

        ContentType2 mediaType = entry.getMediaType();
        String infoTitle = entry.getTitle();
        if (!Strings.isNullOrEmpty(infoTitle)) {
          title = infoTitle;
        }

        // Media types other than video, audio and image keep a null icon.
        if (mediaType.isVideo()) {
          icon = videoIcon();
        } else if (mediaType.isAudio()) {
          icon = audioIcon();
        } else if (mediaType.isImage()) {
          icon = imageIcon();
        }

      } catch (Exception ex) {
        LOG.warn("Getting index entry for '{}' and '{}' failed, using path info only", container, itemPath);
      }
    } else if (itemPlace instanceof ActivityRequest) {
      icon = folderIcon();
      String activityUrl = ((ActivityRequest) itemPlace).getPath();
      if (activityUrl != null) {
        // A null or unrecognised parse result keeps the empty title, so the entry is dropped from
        // the list; a job kind swaps the folder icon for the tasks icon.
        Object request = mediaService.parsePath(activityUrl);
        if (request != null) {
          if (request instanceof PanelType) {
            // The enum constant name forms the resource key, so each constant needs a matching
            // Navigator text entry.
            title = Resources.getText("Navigator.Categories." + ((PanelType) request).name());
          } else if (request instanceof JobKind) {
            title = Resources.getText("Navigator.Activities." + ((JobKind) request).name());
            icon = tasksIcon();
          } else if (request instanceof VolumeProvider) {
            title = ((VolumeProvider) request).getName();
          } else if (request instanceof ProviderPath) {
            ProviderPath path = ((ProviderPath) request);
            title = path.getPath().getFileName();
          }
        }
      }
    }
    return Pair.of(title, icon);
  }

}
