/*
 * Turns a choice in the tag combo into a tag filter. The panel's filter is detached on every
 * event. A non-null choice then attaches HAS_NO_TAG or HAS_ANY_TAG for the two extra entries, or
 * IS_TAGGED_AS with the chosen tag for any other entry.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.filter.AttachablePanel;
import de.lanteno.mediatool.filter.MediaFilter;
import de.lanteno.mediatool.filter.TagFilter;
import de.lanteno.mediatool.filter.TagMatchMode;

final class TagSelectionListener implements ActionListener {
   final JComboBox combo;
   final AttachablePanel panel;
   final MediaItemId noneItem;
   final MediaItemId anyItem;

   TagSelectionListener(final JComboBox tagCombo, final AttachablePanel tagFilterPanel,
                        final MediaItemId noneKey, final MediaItemId anyKey) {

      this.combo = tagCombo;
      this.panel = tagFilterPanel;
      this.noneItem = noneKey;
      this.anyItem = anyKey;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      final MediaItemId selected = (MediaItemId) combo.getSelectedItem();
      panel.detach();
      if (selected != null) {
         // Reference comparison, so a real tag whose text equals the "none" or "any" label still
         // gets IS_TAGGED_AS.
         if (selected == this.noneItem) {
            panel.attach(MediaFilter.newTagFilter(TagMatchMode.HAS_NO_TAG, null));
         } else if (selected == this.anyItem) {
            panel.attach(MediaFilter.newTagFilter(TagMatchMode.HAS_ANY_TAG, null));
         } else {
            final TagFilter tagFilter = MediaFilter.newTagFilter(TagMatchMode.IS_TAGGED_AS, selected);
            panel.attach(tagFilter);
         }
      }
   }
}
