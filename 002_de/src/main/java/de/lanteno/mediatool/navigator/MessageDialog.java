/*
 * Dialog that shows one text message in a label spanning the width, with the caller choosing the
 * buttons. Its Void type argument means it yields no value.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

class MessageDialog extends BaseDialog<Void> {

  final AbstractDropHandler owner;
  final String message;

  MessageDialog(AbstractDropHandler owner, Window owningWindow, String title,
      DialogOption[] buttons, String message) {
    super(owningWindow, title, buttons);
    this.owner = owner;
    this.message = message;
  }

  @Override
  protected void layoutContent(Container contentPanel) {
    contentPanel.setLayout(new MigLayout(new LC().fillX(), new AC()));
    contentPanel.add(new JLabel(message), new CC().wrap());
  }
}
