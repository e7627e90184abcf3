/*
 * Wraps a native URL reference, built from a URL string or a file-system path and read back as a
 * string, a path or a java.net.URL. Both factories release the temporary CFString they create in a
 * finally block, whether or not creation succeeds.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.net.MalformedURLException;
import java.net.URL;

public class CFURL extends CFType  {

    public CFURL() {

    }

    public CFURL(Pointer peer) {
        super(peer);
    }

    //==== CORE FOUNDATION

    public static long getCFURLTypeID() {
        return CoreFoundation.INSTANCE.CFURLGetTypeID().longValue();
    }

    public CFString getURLString() {
        // Get rule: the returned string belongs to the URL and the caller must not release it. The
        // Copy results below are owned by the caller.
        return CoreFoundation.INSTANCE.CFURLGetString(this);
    }

    public CFString getURLPath() {
        return CoreFoundation.INSTANCE.CFURLCopyPath(this);
    }

    public CFString getFileSystemPath() {
        return CoreFoundation.INSTANCE.CFURLCopyFileSystemPath(this, 0 /* = POSIX */);
    }

    public String getFileSystemRepresentation() {
        final int bufLength = 2024;
        Memory buffer = new Memory(bufLength);
        // The flag 1 resolves against any base URL, and the path is read back from the fixed
        // 2024-byte buffer up to the first NUL.
        CoreFoundation.INSTANCE.CFURLGetFileSystemRepresentation(this, (byte)1, buffer, new NativeLong(bufLength));
        return buffer.getString(0);
    }

    //==== FOUNDATION EXTENSION

    @Override
    public URL get() {
        try {
            return new URL(this.getURLString().get());
        } catch (MalformedURLException e) {
            // A string that java.net.URL rejects surfaces as an unchecked RuntimeException
            // wrapping the MalformedURLException.
            throw new RuntimeException(e);
        }
    }

    public static CFURL create(String urlString) {
        CFString cfStr = CFString.create(urlString);
        try {
            return CoreFoundation.INSTANCE.CFURLCreateWithString(CFAllocator.DEFAULT, cfStr, null);
        } finally {
            if (cfStr != null) cfStr.release();
        }
    }

    public static CFURL createFromFileSystemRepresentation(String fsRef) {
        CFString cfStr = CFString.create(fsRef);

        try {
            byte[] utf8 = fsRef.getBytes();
            // The extra byte holds the NUL that setString writes, while cfLen carries only the
            // byte count, e.g. "/tmp" gives a 5-byte buffer and a length of 4.
            Memory buffer = new Memory(utf8.length + 1);
            buffer.setString(0, fsRef);
            CFIndex cfLen = new CFIndex(utf8.length);
            return CoreFoundation.INSTANCE.CFURLCreateFromFileSystemRepresentation(CFAllocator.DEFAULT, buffer, cfLen, false);
        }
        finally {
            if (cfStr != null) cfStr.release();
        }
    }

    /**
     * Out-parameter holder for native calls that return a URL through a pointer. cfURL yields null
     * when nothing was stored.
     */
    public static class Ref extends PointerByReference {
        public Ref() {
            super();
        }

        public CFURL cfURL() {
            if(this.getValue() != null) {
               return new CFURL(this.getValue());
            }
            return null;
        }
    }

    public static Ref byReference() {
        return new Ref();
    }

}
