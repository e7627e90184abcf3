package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import de.lanteno.media.components.metadata.CacheKey;

/**
 * Turns a tag combo selection into the panel's filter. The None and Any items are matched by
 * reference, not by equals, so only these exact instances get the special filters.
 */
final class TagSelectionListener implements ActionListener {
   final JComboBox combo;
   final FilterPanel panel;
   final CacheKey noneItem;
   final CacheKey anyItem;

   TagSelectionListener(final JComboBox tagCombo, final FilterPanel tagFilterPanel,
                        final CacheKey noneKey, final CacheKey anyKey) {

      this.combo = tagCombo;
      this.panel = tagFilterPanel;
      this.noneItem = noneKey;
      this.anyItem = anyKey;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      final CacheKey selected = (CacheKey) combo.getSelectedItem();
      // Cleared before any new filter. A null selection therefore leaves the panel with no filter.
      panel.clearFilter();
      if (selected != null) {
         if (selected == this.noneItem) {
            panel.setFilter(PredicateFilter.createMatchFilter(TagMatchMode.NONE));
         } else if (selected == this.anyItem) {
            panel.setFilter(PredicateFilter.createMatchFilter(TagMatchMode.ANY));
         } else {
            final TagFilter tagFilter = PredicateFilter.createMatchingFilter(selected);
            panel.setFilter(tagFilter);
         }
      }
   }
}
