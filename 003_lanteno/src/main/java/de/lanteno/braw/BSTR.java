/*
 * Typed pointer to a native string that is copied into a Java String and then freed, with a
 * different native layout on each platform. The Mac path asks native code for the characters and a
 * length, and the Windows path reads the length stored before the characters. The Linux path
 * receives UTF-8 bytes, and the free is done natively.
 */
package de.lanteno.braw;

import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.ShortPointer;
import de.lanteno.jni.TypedPointer;
import de.lanteno.platform.HardwareSupport;

import java.nio.charset.StandardCharsets;

class BSTR extends TypedPointer<BSTR> {

    protected BSTR(long peer) {
        super(peer, BSTR.class);
    }

    static String BSTRGetCharactersAndFree(Pointer<?> wrap) {
        return BSTR.BSTRGetCharactersAndFree(new BSTR(wrap.getPeer()));
    }

    static String BSTRGetCharactersAndFree(BSTR p) {
        // A null or zero pointer yields null rather than an empty string, so an absent value stays
        // distinguishable.
        if (p == null || p.getPeer() == 0) {
            return null;
        }
        if (HardwareSupport.isMac()) {
            LongPointer length = LongPointer.allocate();
            ShortPointer chars = null;
            try {
                chars = new VoidPointer(GetStringChars(p.peer, length.getPeer())).asShortPointer();
                // The length slot holds the count of 16-bit units, and it sizes the char buffer
                // directly.
                char[] tmp = new char[(int)length.readValue()];
                chars.readChars(tmp);
                BrawFreeString(p.peer);
                return new String(tmp);
            } finally {
                STDLib.release(length);
                STDLib.release(chars);
            }
        } else if (HardwareSupport.isWindows()) {
            // The byte length is stored in the int preceding the characters
            char[] out = new char[p.asIntPointer().getInt(-1L) / 2];
            p.asShortPointer().readChars(out);
            BrawFreeString(p.getPeer());
            return new String(out);
        } else if (HardwareSupport.isLinux()) {
            return new String(GetStringCharsAndFree(p.peer), StandardCharsets.UTF_8);
        }
        throw new UnsupportedOperationException("Unsupported platform");
    }

    private static native long GetStringChars(long bstr, long lengthOut);

    private static native byte[] GetStringCharsAndFree(long bstr);

    private static native void BrawFreeString(long bstr);
}
