package de.lanteno.swing.async;

/**
 * A label text with its mnemonic key (a {@link java.awt.event.KeyEvent} key code, 0 for none) and
 * the index of the mnemonic character in the text (-1 for none).
 */
public final class MnemonicLabel {

    public final String text;
    public final int mnemonic;
    public final int mnemonicIndex;

    public MnemonicLabel(String text, int mnemonic, int mnemonicIndex) {
        this.text = text;
        this.mnemonic = mnemonic;
        this.mnemonicIndex = mnemonicIndex;
    }
}
