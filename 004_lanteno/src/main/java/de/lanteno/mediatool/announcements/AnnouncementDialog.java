/*
 * Dialog that renders an announcement's HTML with the Flying Saucer XHTML renderer inside a scroll
 * pane. buildContent replaces the renderer's default link handling with an
 * AnnouncementLinkListener built around this dialog. It then loads the HTML with the resource's
 * URL as the document base, so relative references resolve against that URL.
 */
package de.lanteno.mediatool.announcements;

import de.lanteno.swing.ColorPalette;
import de.lanteno.swing.dialog.BaseDialog;
import de.lanteno.swing.dialog.DialogButton;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.LinkListener;

class AnnouncementDialog extends BaseDialog<Void> {

  final AnnouncementResource resource;
  final ShowAnnouncementAction owner;

  AnnouncementDialog(
      ShowAnnouncementAction owner,
      Window parent,
      String title,
      Dialog.ModalityType mt,
      DialogButton[] buttons,
      AnnouncementResource resource) {
    super(parent, title, mt, buttons);
    this.owner = owner;
    this.resource = resource;
  }

  @Override
  protected void buildContent(Container contentPane) {
    contentPane.setLayout(new MigLayout("insets 0, fill"));
    XHTMLPanel renderer = new XHTMLPanel();
    // remove default LinkListener
    final List<?> mouseTrackingListeners = renderer.getMouseTrackingListeners();
    // Every LinkListener is removed, so the renderer's built-in link handling does not run
    // alongside the custom listener added below.
    for (Object listener : mouseTrackingListeners) {
      if (listener instanceof LinkListener) {
        ShowAnnouncementAction.logger.debug("Removing default link listener {}", listener);
        renderer.removeMouseTrackingListener((LinkListener) listener);
      }
    }
    // add custom mouse tracking listener
    renderer.addMouseTrackingListener(new AnnouncementLinkListener(this));
    renderer.setBackground(ColorPalette.CONTENT_BACKGROUND);
    renderer.setDocumentFromString(resource.getHtml(), resource.getUrl(), new XhtmlNamespaceHandler());
    FSScrollPane fsPane = new FSScrollPane(renderer);
    // The vertical scroll bar is always shown and the horizontal one never, so content is laid out
    // to the pane's width and scrolls only vertically.
    fsPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    fsPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    contentPane.add(fsPane, "span, growx, growy");
  }

}
