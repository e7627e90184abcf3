/*
 * Wraps a Java callback as a native block. The constructor builds a heap block around the callback
 * and passes it to a native initializer from the library that the static block loads first. getId
 * exposes the block's native address as an ID.
 */
package de.lanteno.apple.frameworks.util;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.ID;
import de.lanteno.jni.Block;
import de.lanteno.jni.Marked;
import de.lanteno.util.ClassLookup;

@SuppressWarnings("unused")
public class OCBlock {
    private native void initFromRunnable(Block b);

    private final Block<Object> block;

    public static String GRADLE_NAME = "de.lanteno.apple";
    public static String GRADLE_VERSION = "0.14-SNAPSHOT";

    public OCBlock(BlockRunnable callback) {
        this.block = Block.heapBlock(callback);
        initFromRunnable(block);
    }

    static {
        System.load(ClassLookup.lookup(OCBlock.class, "libAppleFrameworks.dylib"));
    }

    public ID getId() {
        return new ID(new Pointer(block.getPeer()));
    }

    @Marked
    public interface BlockRunnable extends Runnable {}
}
