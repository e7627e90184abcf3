package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Include;
import de.lanteno.jni.TypedPointer;

@Include(value = "Windows.h")
public class Wingdi$HGLRC extends TypedPointer<Wingdi$HGLRC> {
    
    /**
     * Private, so every instance goes through ofPeer's nonzero check.
     */
    private Wingdi$HGLRC(long peer) {
        super(peer, Wingdi$HGLRC.class);
    }
    
    public static Wingdi$HGLRC ofPeer(long ptr) {
        // A zero peer throws IllegalArgumentException.
        Preconditions.checkArgument(ptr != 0);
        return new Wingdi$HGLRC(ptr);
    }
}
