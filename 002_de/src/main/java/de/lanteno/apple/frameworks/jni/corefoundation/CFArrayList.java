/*
 * Presents a native CFArray as a read-only java.util.List. The count and the elements are read
 * from CoreFoundation on each call rather than copied. Lists made by the builder own their array
 * and release it through a Cleaner when unreachable, while wrap leaves ownership with the caller.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray.CFArrayRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberType;

import java.lang.ref.Cleaner;
import java.util.AbstractList;

public class CFArrayList extends AbstractList {

    public static CFArrayList wrap(CFArrayRef ref) {
        return new CFArrayList(ref, false);
    }

    /**
     * One shared cleaner thread runs the release actions for all owning lists.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    public final CFArrayRef array;

    /**
     * When ownsArr is true, the array is released once this list is unreachable. wrap passes
     * false, so a reference owned elsewhere is left alone.
     */
    CFArrayList(CFArrayRef a, boolean ownsArr) {
        array = a;
        if (ownsArr) {
            // The action captures a rather than this, because capturing the list would keep it
            // reachable and the release would never run.
            CLEANER.register(this, () -> CFBase.release(a));
        }
    }

    @Override
    public int size() {
        // CFArrayGetCount returns a long, which is narrowed to int here.
        return (int) CFArray.CFArrayGetCount(array);
    }

    @Override
    public Object get(int index) {
        return getItem(index);
    }

    public CFTypeRef getItem(int index) {
        return CFArray.getValueAtIndex(array, index);
    }

    public int[] toIntArray() {
        int[] result = new int[size()];
        for (int i = 0; i < size(); i++) {
            // Each element must be a CFNumber, otherwise this cast throws ClassCastException; the
            // value is read as a C int.
            CFNumberRef item = (CFNumberRef) getItem(i);
            result[i] = CFNumber.getValue(item, CFNumberType.kCFNumberIntType).intValue();
        }
        return result;
    }
}
