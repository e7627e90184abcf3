package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.MetadataType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Keeps one content type predicate in the browser's filter in step with the video, audio, image
 * and other toggle buttons, and their tool tips with what a click would do.
 */
class TypeFilterListener implements ItemListener {
    Predicate<ViewItem> filter;
    final BrowsePanel browser;

    /**
     * With no button selected, the initial predicate shows every item.
     */
    TypeFilterListener(BrowsePanel browser) {
        this.browser = browser;
        filter = buildFilter(browser.videoFilterButton.isSelected(), browser.audioFilterButton.isSelected(),
                browser.imageFilterButton.isSelected(), browser.otherFilterButton.isSelected());
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        boolean vs = browser.videoFilterButton.isSelected();
        boolean as = browser.audioFilterButton.isSelected();
        boolean is = browser.imageFilterButton.isSelected();
        boolean os = browser.otherFilterButton.isSelected();
        boolean noneSelected = !vs && !as && !is && !os;
        browser.videoFilterButton.setToolTipText(browser.quickFilterTooltip("Video", !vs, noneSelected, vs && !as && !is && !os));
        browser.audioFilterButton.setToolTipText(browser.quickFilterTooltip("Audio", !as, noneSelected, as && !vs && !is && !os));
        browser.imageFilterButton.setToolTipText(browser.quickFilterTooltip("Image", !is, noneSelected, is && !vs && !as && !os));
        browser.otherFilterButton.setToolTipText(browser.quickFilterTooltip("Other", !os, noneSelected, os && !vs && !as && !is));
        browser.filter.removePredicate(filter);
        filter = buildFilter(vs, as, is, os);
        browser.filter.addPredicate(filter);
        browser.filter.refresh();
    }

    private Predicate<ViewItem> buildFilter(boolean vs, boolean as, boolean is, boolean os) {
        return new ContentTypeFilter(this, new MetadataType[]{}, !vs && !as && !is && !os, vs, as, is, os);
    }
}
