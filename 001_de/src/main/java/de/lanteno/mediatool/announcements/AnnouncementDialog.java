/*
 * Modal dialog that renders the fetched announcement HTML with the XHTML renderer inside a scroll
 * pane that scrolls only vertically. The constructor stores the owning action and the resource,
 * and buildContent reads the resource to fill the content area. Link clicks are rerouted to
 * HyperlinkListener so they open in the desktop browser instead of navigating inside the panel.
 */
package de.lanteno.mediatool.announcements;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.LinkListener;

@SuppressWarnings("serial")
class AnnouncementDialog extends ButtonDialog<Void> {

    final AnnouncementResource resource;
    final AnnouncementAction owner;

    AnnouncementDialog(AnnouncementAction owner, Window parent, String title, Dialog.ModalityType modalityType, ButtonType[] buttonTypes, AnnouncementResource resource) {
        super(parent, title, modalityType, buttonTypes);
        this.owner = owner;
        this.resource = resource;
    }

    @Override
    protected void buildContent(Container contentPanel) {
        contentPanel.setLayout(new MigLayout("insets 0, fill"));

        XHTMLPanel announcementPanel = new XHTMLPanel();

        // replace the default link listener with one that opens links in the system browser
        for (Object l : announcementPanel.getMouseTrackingListeners()) {
            // Only LinkListener instances are removed; any other mouse tracking listeners of the
            // panel stay registered.
            if (l instanceof LinkListener) {
                AnnouncementAction.log.debug("Removing default link listener {}", l);
                announcementPanel.removeMouseTrackingListener((LinkListener) l);
            }
        }

        announcementPanel.addMouseTrackingListener(new HyperlinkListener(this));

        announcementPanel.setBackground(ThemeConstants.OFF_WHITE);
        // The resource URL is passed as the base URL, so relative links and images in the HTML
        // resolve against it.
        announcementPanel.setDocumentFromString(resource.getHtml(), resource.getUrl(), new XhtmlNamespaceHandler());

        FSScrollPane scrollPane = new FSScrollPane(announcementPanel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Horizontal scrolling is turned off, so the content has to lay out within the dialog
        // width.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        contentPanel.add(scrollPane, "span, growx, growy");
    }
}
