package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Include;
import de.lanteno.jni.TypedPointer;

@Include(value = "Windows.h")
public class Wingdi$HDC extends TypedPointer<Wingdi$HDC> {
    
    /**
     * Private, so every instance goes through ofPeer's nonzero check.
     */
    private Wingdi$HDC(long peer) {
        super(peer, Wingdi$HDC.class);
    }
    
    public static Wingdi$HDC ofPeer(long ptr) {
        // A zero peer throws IllegalArgumentException.
        Preconditions.checkArgument(ptr != 0);
        return new Wingdi$HDC(ptr);
    }
}
