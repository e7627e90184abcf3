/*
 * Video area of a MediaViewerPanel. On the first non-null frame, showFrame builds the platform
 * video component, a LutController kept in the owner's loadTask, the player controls and a button
 * bar. It then pushes each frame to that component, and a null buffer shows a media-type icon
 * instead. enableControls must come after the video component is built, since it reads the fields
 * showFrame fills, and dispose releases that component.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.media.player.Rotatable;
import de.lanteno.media.player.Rotation;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.render.PanZoomHandler;
import de.lanteno.media.player.osx.CGLVideoComponent;
import de.lanteno.media.player.windows.ComponentPanel;
import de.lanteno.media.player.windows.Win32GLVideoCanvas;
import de.lanteno.mediatool.controls.LutController;
import de.lanteno.mediatool.controls.PlayerViewControls;
import de.lanteno.process.Platform;
import de.lanteno.swing.FocusRaisePanel;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;

import java.awt.Component;
import javax.swing.JComponent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;

class VideoPanel extends JXPanel implements Disposable {
  Component videoComponent;
  JComboBox actionCombo;
  JButton firstButton;
  JButton lastButton;
  PlayerViewControls toolbar;
  PanZoomHandler videoMouseHandler;

  final MediaViewerPanel owner;

  VideoPanel(MediaViewerPanel owner) {
    super(new MigLayout("fill, insets 0, gap 0, wmin 545"));
    this.owner = owner;
  }

  /**
   * Takes ownership of the buffer, which is released in the finally block even when rendering
   * throws.
   */
  void showFrame(MediaBuffer buffer) {
    if (buffer != null) {
      try {
        // Built once, on the first frame; later frames go straight to rendering.
        if (videoComponent == null) {
          de.lanteno.media.av.streams.VideoStream videoStream = (VideoStream) buffer.getMetadata(Stream2.class);

          // macOS gets a CGL component, and every other platform gets the Win32 GL canvas.
          if (Platform.isMacOs()) {
            videoComponent = new CGLVideoComponent(videoStream);
          } else {
            videoComponent = new Win32GLVideoCanvas(videoStream);
          }

          // It is initialized with the video component as its StreamSink, so it must exist before
          // the toolbar, which receives it.
          owner.loadTask = new LutController(owner.eventBus, owner.projectSession, owner.metadataStore, owner.imageSource, owner.viewerSettings, owner.metadataSource);
          owner.loadTask.initialize((StreamSink) videoComponent);

          toolbar = new PlayerViewControls(videoComponent, owner.loadTask, owner.actionFactory, owner.configuration, owner.imageSource, owner.viewerSettings, owner.metadataSource);

          {
            // Button bar above the video component
            JXPanel videoBottom = new JXPanel(new MigLayout("insets 0, gap 0, fill", "push[]"));
            videoBottom.setBackgroundPainter(new DarkGradientPainter(true));
            videoBottom.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ThemeConstants.SHADOW_STRONG));

            // The three controls start disabled; enableControls turns them on.
            List<JComponent> videoOptionButtons = new ArrayList<JComponent>(3);

            {
              actionCombo = toolbar.getSizeCombo(true);
              actionCombo.setEnabled(false);
              StyleClasses.addStyleClasses(actionCombo, StyleClass.BUTTON_BAR, StyleClass.FIRST);
              actionCombo.addActionListener(owner.focusRequester);
              videoOptionButtons.add(actionCombo);
            }

            {
              firstButton = toolbar.getViewOptionsButton(owner.popupListener);
              firstButton.setEnabled(false);
              StyleClasses.addStyleClasses(firstButton, StyleClass.BUTTON_BAR);
              videoOptionButtons.add(firstButton);

              firstButton.setEnabled(false);
            }

            {
              lastButton = toolbar.getFullScreenButton();
              lastButton.setEnabled(false);
              StyleClasses.addStyleClasses(lastButton, StyleClass.BUTTON_BAR, StyleClass.LAST);
              videoOptionButtons.add(lastButton);

              lastButton.setEnabled(false);
            }
            videoBottom.add(new FocusRaisePanel(1, videoOptionButtons), "growx, wrap");

            add(videoBottom, "growx, wrap");
          }

          videoMouseHandler = new PanZoomHandler(videoComponent);
          // On Windows the component is wrapped in a ComponentPanel; elsewhere it is added
          // directly, growing to fill the remaining space.
          add(Platform.isWindows() ? new ComponentPanel(videoComponent) : videoComponent, "grow, push");
        }


        // Rotation is set again for every frame from the stream's rotation angle, before the
        // buffer is pushed.
        StreamSink callback = (StreamSink) videoComponent;
        // Expects the buffer's Stream2 metadata to be a VideoStream; any other stream type fails
        // this cast with ClassCastException.
        VideoStream stream = (VideoStream) buffer.getMetadata(Stream2.class);
        ((StreamSink) videoComponent).unwrap(Rotatable.class).setRotation(Rotation.fromAngle(stream.getRotationAngle()));

        toolbar.refreshFilters();
        callback.pushBuffer(buffer);

      } finally {
        buffer.release();
      }
    }

    else {
      // With no frame, the panel shows a large icon named after the owner's media type on a dark
      // gradient; each such call adds another icon label.
      try {
        setBackgroundPainter(new DarkGradientPainter());
        add(new JLabel(SwingResources.getIcon(owner.metadataSource.getContentType().getMediaType().toString(), Size.XXX_LARGE, ThemeConstants.BLACK_SOFT)), "align center");
      } catch (IOException e) {
        // A failed icon lookup is logged and leaves the panel without an icon.
        MediaViewerPanel.log2.error("Error getting image icon for " + owner.metadataSource, e);
      }
    }

    // Needed after adding components so that the layout updates.
    revalidate();
  }

  /**
   * Precondition: showFrame has built the video component, or the fields used here are null.
   * Enables the three bar controls and installs full-screen actions for the owner. It also
   * attaches the pan/zoom handler for clicks, drags and the wheel, plus the owner's mouse
   * listener.
   */
  void enableControls() {
    actionCombo.setEnabled(true);
    firstButton.setEnabled(true);
    lastButton.setEnabled(true);

    toolbar.getFullScreenActions().forComponent(owner, 1).install();

    videoComponent.addMouseListener(videoMouseHandler);
    videoComponent.addMouseMotionListener(videoMouseHandler);
    videoComponent.addMouseWheelListener(videoMouseHandler);

    videoComponent.addMouseListener(owner.mouseListener);
  }


  @Override
  public void dispose() {
    // Disposes only the video component; the toolbar and LutController are not released here.
    Disposables.disposeQuietly((Disposable) videoComponent);
  }
}
