/*
 * Collects dialog settings through a chain of step interfaces and turns them into a BuiltDialog.
 * The step types force an order: owner() leads to title(), title() to withParent(), and
 * withParent() to the options step. On the options step, filters, modality, texts, listener,
 * result supplier, callback, button state, minimum size and the modal flag may be set in any order
 * before build(). Every step returns this same mutable instance, so reusing it after build()
 * carries the earlier settings into the next dialog.
 */
package de.lanteno.swing.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DialogBuilder<R> implements ParentStep<R>, OwnerStep<R>, TitleStep<R>, OptionsStep<R> {

    private Window                       owner;
    private String                       title;
    /**
     * Filters keep the order and the duplicates of the addFilter calls, and build() passes them on
     * as an array in that order.
     */
    private final List<DialogFilter>     filters       = new ArrayList<>();
    private String                       headerText;
    private String                       footerText;
    private Supplier<Component>          parentSupplier;
    private DialogListener listener;
    private Supplier<R>                  resultSupplier;
    private Consumer<DialogResult<R>>    callback;
    private ButtonStateSetter            buttonState;
    private Dimension                    minimumSize;
    private Dialog.ModalityType          modality;
    /**
     * Only true is forwarded in build(); false leaves setModalOption uncalled.
     */
    private boolean                      modal         = false;

    /**
     * Package-private, so only code in this package can create instances.
     */
    DialogBuilder() {
        // empty
    }

    @Override
    public BuiltDialog<R> build() {

        // Picks one of four constructors from two questions: are there filters, and was a modality
        // type given. For example, one filter and no modality uses the owner, title and
        // filter-array constructor.
        BuiltDialog<R> dlg;
        if (filters.isEmpty()) {
            if (modality != null) {
                dlg = new BuiltDialog<R>(owner, title, modality);
            } else {
                dlg = new BuiltDialog<R>(owner, title);
            }
        } else {
            if (modality != null) {
                dlg = new BuiltDialog<R>(owner, title, modality, filters.toArray(new DialogFilter[filters.size()]));
            } else {
                dlg = new BuiltDialog<R>(owner, title, filters.toArray(new DialogFilter[filters.size()]));
            }
        }

        // Each optional setting below is applied only when it holds a non-null value, so an unset
        // option never reaches BuiltDialog's setter.
        if (headerText != null) {
            dlg.setHeaderText(headerText);
        }

        if (footerText != null) {
            dlg.setFooterText(footerText);
        }

        if (parentSupplier != null) {
            dlg.setParentSupplier(parentSupplier);
        }

        if (listener != null) {
            dlg.setListener(listener);
        }

        if (resultSupplier != null) {
            dlg.setResultSupplier(resultSupplier);
        }

        if (callback != null) {
            dlg.setCallback(callback);
        }

        if (buttonState != null) {
            dlg.setButtonState(buttonState);
        }

        if (minimumSize != null) {
            dlg.setMinimumSize(minimumSize);
        }

        if (modal) {
            dlg.setModalOption(true);
        }

        return dlg;
    }

    @Override
    public TitleStep<R> owner(Window owner) {
        this.owner = owner;
        return this;
    }

    @Override
    public ParentStep<R> title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public OptionsStep<R> withParent(Supplier<Component> parentSupplier) {
        this.parentSupplier = parentSupplier;
        return this;
    }

    @Override
    public OptionsStep<R> addFilter(DialogFilter filter) {
        // Repeated calls accumulate filters, and nothing here removes them.
        filters.add(filter);
        return this;
    }

    @Override
    public OptionsStep<R> modality(Dialog.ModalityType modality) {
        // A later call replaces an earlier one, as with every other single-valued option here.
        this.modality = modality;
        return this;
    }

    @Override
    public OptionsStep<R> headerText(String headerText) {
        this.headerText = headerText;
        return this;
    }

    @Override
    public OptionsStep<R> footerText(String footerText) {
        this.footerText = footerText;
        return this;
    }

    @Override
    public OptionsStep<R> listener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public OptionsStep<R> resultSupplier(Supplier<R> resultSupplier) {
        this.resultSupplier = resultSupplier;
        return this;
    }

    @Override
    public OptionsStep<R> callback(Consumer<DialogResult<R>> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public OptionsStep<R> buttonState(ButtonStateSetter buttonState) {
        this.buttonState = buttonState;
        return this;
    }

    @Override
    public OptionsStep<R> minimumSize(Dimension minimumSize) {
        this.minimumSize = minimumSize;
        return this;
    }

    @Override
    public OptionsStep<R> modal(boolean modal) {
        this.modal = modal;
        return this;
    }

}
