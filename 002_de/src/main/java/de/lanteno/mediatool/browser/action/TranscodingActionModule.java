/*
 * Binds the values a TranscodingDialog needs for one run, each as a fixed instance: the action's
 * owner window, output format, result consumer and session context, plus the filtered sources as
 * an Iterable.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.base.Suppliers;

import de.lanteno.media.components.options.OutputFormat;
import de.lanteno.mediatool.transcoding.OptionValue;
import de.lanteno.inject.Bindings2;
import de.lanteno.inject.Module2;

import java.awt.Window;
import java.util.List;
import java.util.function.Consumer;

class TranscodingActionModule implements Module2 {

  final List items;
  final TranscodingAction action;

  TranscodingActionModule (TranscodingAction action, List items) {
    this.action = action;
    this.items = items;
  }

  @Override
  public void assemble (Bindings2 binder) {
    // The action's fields are read when assemble runs. Owner, consumer and session context are
    // nullable fields, so they may bind null.
    binder.bind
    (Window.class, Suppliers.ofInstance (action.owner));
    binder.bind
    (OutputFormat.class, Suppliers.ofInstance (action.item));
    binder.bind
    (Iterable.class, Suppliers.ofInstance (items));
    binder.bind
    (Consumer.class, Suppliers.ofInstance (action.resultConsumer));
    binder.bind
    (OptionValue.class, Suppliers.ofInstance (action.sessionContext));
  }
}
