/*
 * Collects the owner window, title and starting text through chained setters and passes them to
 * the dialog constructor in build(). Any value not set stays null, and a null text leaves the
 * field empty.
 */
package de.lanteno.mediatool.integration;

import java.awt.Window;

public class DirectoryChooserDialogBuilder {
  private Window owner;
  private String title;
  private String text;

  public DirectoryChooserDialogBuilder withOwner(Window owner) {
    this.owner = owner;
    return this;
  }

  public DirectoryChooserDialogBuilder withTitle(String title) {
    this.title = title;
    return this;
  }

  public DirectoryChooserDialogBuilder withText(String text) {
    this.text = text;
    return this;
  }

  public DirectoryChooserDialog build() {
    return new DirectoryChooserDialog(owner, title, text);
  }
}
