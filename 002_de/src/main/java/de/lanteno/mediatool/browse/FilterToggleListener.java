/*
 * Keeps one quick-filter predicate on the browser's filter in step with the video, audio, image
 * and other toggle buttons. Each toggle change refreshes all four tooltips, swaps the old
 * predicate for one built from the current button states, and refreshes the filter.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.ContentTypeFilter;
import de.lanteno.mediatool.filter.ViewItem;
import com.google.common.base.Predicate;

import de.lanteno.media.components.index.MetadataType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class FilterToggleListener implements ItemListener {
    Predicate<ViewItem> filter;
    final BrowsePanel browser;

    public FilterToggleListener(BrowsePanel browser) {
        this.browser = browser;
        // The initial predicate uses the buttons' states at construction; the last flag is true
        // only when none is selected.
        filter = buildFilter(browser.videoFilterButton.isSelected(), browser.audioFilterButton.isSelected(), browser.imageFilterButton.isSelected(),
                browser.otherFilterButton.isSelected(), !browser.videoFilterButton.isSelected() && !browser.audioFilterButton.isSelected()
                && !browser.imageFilterButton.isSelected() && !browser.otherFilterButton.isSelected());
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        boolean vs = browser.videoFilterButton.isSelected();
        boolean as = browser.audioFilterButton.isSelected();
        boolean is = browser.imageFilterButton.isSelected();
        boolean os = browser.otherFilterButton.isSelected();
        boolean noneSelected = !vs && !as && !is && !os;
        // Each tooltip gets the button's label, whether it is off, whether none is on, and whether
        // it is the only one on; with just video on, the video button gets false, false, true.
        browser.videoFilterButton.setToolTipText(browser.quickFilterTooltip("Video", !vs, noneSelected, vs && !as && !is && !os));
        browser.audioFilterButton.setToolTipText(browser.quickFilterTooltip("Audio", !as, noneSelected, as && !vs && !is && !os));
        browser.imageFilterButton.setToolTipText(browser.quickFilterTooltip("Image", !is, noneSelected, is && !vs && !as && !os));
        browser.otherFilterButton.setToolTipText(browser.quickFilterTooltip("Other", !os, noneSelected, os && !vs && !as && !is));
        // The old predicate is removed by the reference held in filter before that field is
        // replaced; reversing the order would leave the old predicate on the filter.
        browser.filter.removePredicate(filter);
        filter = buildFilter(vs, as, is, os, noneSelected);
        browser.filter.addPredicate(filter);
        browser.filter.refresh();
    }

    private Predicate<ViewItem> buildFilter(boolean vs, boolean as, boolean is, boolean os, boolean noneSelected) {
        return new ContentTypeFilter(this, new MetadataType[]{}, noneSelected, vs, as, is, os);
    }
}
