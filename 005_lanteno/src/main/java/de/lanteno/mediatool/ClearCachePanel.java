/*
 * Shows one check box per clearable metadata cache and reports which ones are checked. The nested
 * Builder picks the cache kinds and their order, then calls the package-private constructor. The
 * constructor labels each box from Resources under "ClearCacheDialog.Types." plus the enum
 * constant's name. It also wires every box to the shared list of selection listeners. Callers
 * register with addSelectionListener and read the result with getSelectedTypes, which follows the
 * order the builder gave.
 */
package de.lanteno.mediatool;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.metadata.ExtractionKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Content of the ClearCacheDialog: one check box per metadata cache that can be cleared.
 */
public class ClearCachePanel extends JPanel {

  /**
   * The LinkedHashMap keeps insertion order, so getSelectedTypes lists kinds in the same
   * top-to-bottom order as the boxes; the builder never passes a kind twice.
   */
  private final Map<ExtractionKind, JCheckBox> boxes = new LinkedHashMap<>();
  private final List<Runnable> selectionListeners = new ArrayList<>();

  ClearCachePanel(List<ExtractionKind> kinds, boolean checkedByDefault, boolean readOnly) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    for (ExtractionKind kind : kinds) {
      JCheckBox box = new JCheckBox(Resources.getText("ClearCacheDialog.Types." + kind.name()), checkedByDefault);
      // A read-only panel still reports its boxes as selected according to checkedByDefault,
      // because only user input is blocked.
      box.setEnabled(!readOnly);
      // The lambda reads the listener list when the event fires, so listeners added after
      // construction are still notified of later changes.
      box.addItemListener(e -> selectionListeners.forEach(Runnable::run));
      boxes.put(kind, box);
      add(box);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs the listener after every change of the selection.
   */
  public void addSelectionListener(Runnable listener) {
    selectionListeners.add(listener);
  }

  /**
   * The checked caches in the order they are shown.
   */
  public List<ExtractionKind> getSelectedTypes() {
    List<ExtractionKind> selected = new ArrayList<>();
    // For example, with technicalData off and every box checked, the result is THUMBNAILS,
    // KEYFRAMES, SCENE_CHANGES.
    boxes.forEach((kind, box) -> {
      if (box.isSelected()) {
        selected.add(kind);
      }
    });
    return selected;
  }

  public static class Builder {
    private boolean checkedByDefault;
    private boolean readOnly;
    private boolean technicalData;
    private boolean folderData;
    private AppStore context;

    public Builder checkedByDefault(boolean checkedByDefault) {
      this.checkedByDefault = checkedByDefault;
      return this;
    }

    public Builder readOnly(boolean readOnly) {
      this.readOnly = readOnly;
      return this;
    }

    public Builder technicalData(boolean technicalData) {
      this.technicalData = technicalData;
      return this;
    }

    public Builder folderData(boolean folderData) {
      this.folderData = folderData;
      return this;
    }

    public Builder context(AppStore context) {
      this.context = context;
      return this;
    }

    /**
     * Thumbnails, key frames and scene changes are always offered; technical metadata and the
     * folders' container information only when asked for.
     */
    public ClearCachePanel build() {
      // The order is technical metadata first when asked for, then the three fixed kinds, then
      // folder container info; with both flags set, the panel gets five boxes.
      List<ExtractionKind> kinds = new ArrayList<>();
      if (technicalData) {
        kinds.add(ExtractionKind.TECHNICAL_METADATA);
      }
      kinds.add(ExtractionKind.THUMBNAILS);
      kinds.add(ExtractionKind.KEYFRAMES);
      kinds.add(ExtractionKind.SCENE_CHANGES);
      if (folderData) {
        kinds.add(ExtractionKind.FOLDER_MEDIA_CONTAINER_INFO);
      }
      return new ClearCachePanel(kinds, checkedByDefault, readOnly);
    }
  }
}
