/*
 * Subclass of ButtonDialog whose parts come from stored lambdas. Each of the three overridden
 * hooks uses its lambda when one is set and otherwise leaves the superclass behavior in place. The
 * setters only store a value and return the dialog, so calls can be chained.
 */
package de.lanteno.swing.dialog;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Dialog whose content, result and setup are given as lambdas. The setters throw
 * IllegalStateException once built is set, so they must be called before the UI is built.
 */
public class CustomDialog<T> extends ButtonDialog<T> {

    /**
     * Called on each buildContent, so a fresh component is created on each call.
     */
    private Supplier<Component> contentSupplier;
    /**
     * When null, resultValue falls back to the superclass result.
     */
    private Supplier<T> resultSupplier;
    /**
     * Receives this dialog before the superclass builds the UI.
     */
    private Consumer<ButtonDialog<T>> initializer;

    public CustomDialog(Window owner, String title) {
        super(owner, title);
    }

    public CustomDialog(Window owner, String title, ButtonType... buttons) {
        super(owner, title, buttons);
    }

    public CustomDialog(Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
    }

    public CustomDialog(Window owner, String title, Dialog.ModalityType modalityType, ButtonType... buttons) {
        super(owner, title, modalityType, buttons);
    }

    @Override
    protected void buildContent(Container contentPane) {
        // Without a supplier, the content pane keeps its layout and children.
        if (contentSupplier != null) {
            contentPane.setLayout(new BorderLayout());
            contentPane.add(contentSupplier.get(), BorderLayout.CENTER);
        }
    }

    @Override
    protected T resultValue() {
        if (resultSupplier != null) {
            return resultSupplier.get();
        }
        return super.resultValue();
    }

    @Override
    protected void buildUi() {
        // Runs first, so anything the initializer sets on the dialog is already in place when
        // super.buildUi runs.
        if (initializer != null) {
            initializer.accept(this);
        }
        super.buildUi();
    }

    /**
     * Returns the ButtonDialog type, so chained calls after it see only ButtonDialog methods.
     */
    public ButtonDialog<T> setContent(Supplier<Component> contentSupplier) {
        Preconditions.checkState(!built, "UI already built");
        this.contentSupplier = contentSupplier;
        return this;
    }

    /**
     * Passing null clears an earlier supplier and restores the superclass result.
     */
    public CustomDialog<T> setResultSupplier(Supplier<T> resultSupplier) {
        Preconditions.checkState(!built, "UI already built");
        this.resultSupplier = resultSupplier;
        return this;
    }

    public CustomDialog<T> setInitializer(Consumer<ButtonDialog<T>> initializer) {
        Preconditions.checkState(!built, "UI already built");
        this.initializer = initializer;
        return this;
    }

}
