/*
 * When the inherited listener times out, posts an action event so that the field's action
 * listeners run.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.JTextField;

class ActionPoster
extends DebouncedDocumentListener {
  final JTextField field;

  ActionPoster(int delayMillis, JTextField field) {
    super(delayMillis);
    this.field = field;
  }

  @Override
  protected void onTimeout() {
    field.postActionEvent();
  }
}
