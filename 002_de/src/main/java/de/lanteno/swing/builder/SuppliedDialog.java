/*
 * BaseDialog whose content, result and Apply behavior are given as functions instead of subclass
 * overrides. The content supplier is called once, inside buildUi, and its component fills the
 * center of a BorderLayout. The result supplier runs from showAndGetValue only after an OK close.
 * The consumer passed to setOnOk runs when the Apply button is pressed. These setters must run
 * before the first show.
 */
package de.lanteno.swing.builder;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SuppliedDialog<T> extends BaseDialog<T> {

  private Supplier<Component> contentSupplier;
  private Supplier<T> resultSupplier;
  private Consumer<BaseDialog<T>> onOk;

  public SuppliedDialog(Window owner, String title) {
    super(owner, title);
  }

  public SuppliedDialog(Window owner, String title, DialogOption... options) {
    super(owner, title, options);
  }

  public SuppliedDialog(Window owner, String title, ModalityType modalityType) {
    super(owner, title, modalityType);
  }

  public SuppliedDialog(Window owner, String title, ModalityType modalityType, DialogOption... options) {
    super(owner, title, modalityType, options);
  }

  @Override
  protected void layoutContent(Container contentPane2) {
    // Without a content supplier the content panel stays empty.
    if (contentSupplier != null) {
      contentPane2.setLayout(new BorderLayout());
      contentPane2.add(contentSupplier.get(), BorderLayout.CENTER);
    }
  }

  @Override
  protected T getResult() {
    // Without a result supplier, showAndGetValue yields null even after OK.
    if (resultSupplier != null) {
      return resultSupplier.get();
    } else {
      return super.getResult();
    }
  }

  @Override
  protected void onApply() {
    if (onOk != null) {
      onOk.accept(this);
    }
    super.onApply();
  }

  public BaseDialog<T> setContentSupplier(Supplier<Component> component) {
    Preconditions.checkState(!built, "UI already built");
    this.contentSupplier = component;
    return this;
  }

  public SuppliedDialog<T> setResultSupplier(Supplier<T> resultSupplier) {
    Preconditions.checkState(!built, "UI already built");
    this.resultSupplier = resultSupplier;
    return this;
  }

  public SuppliedDialog<T> setOnOk(Consumer<BaseDialog<T>> consumer) {
    Preconditions.checkState(!built, "UI already built");
    this.onOk = consumer;
    return this;
  }
}
