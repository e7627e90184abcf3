/*
 * Shows a blocking prompt with Cancel and OK buttons and returns the text the user entered, or
 * null when the prompt ends any other way than OK.
 */
package de.lanteno.swing.builder;

import java.awt.Dialog;
import java.awt.Window;

/**
 * This class provides methods to display simple text input prompts.
 */
public class TextPrompts {

  public static String showTextPrompt(Window owner, String title, String message, String initialValue) {

    // RESIZABLE is not in the flags, so the prompt has a fixed size.
    TextPromptDialog promptDialog = new TextPromptDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL, new DialogOption[] {
        DialogOption.CANCEL_BUTTON, DialogOption.OK_BUTTON}, message, initialValue);
    return (String) promptDialog.showAndGetValue();
  }

}
