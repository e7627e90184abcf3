/*
 * Exposes a native clip's size, frame rate, frame count, timecodes, metadata and read-job creation
 * through out-parameters. Each method allocates a small native slot, passes its address to a
 * native call, turns a failing status into an exception via RawException.check, reads the slot and
 * frees it in finally. Handles written into a slot become new wrappers, while string results are
 * copied out of the native string and freed through BSTR.
 */
package de.lanteno.braw;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class IBlackmagicRawClip extends IUnknown {

    IBlackmagicRawClip(long peer) {
        super(peer);
    }

    public int getWidth() {
        // The slot is released even when check throws, so a failing call leaves no native memory
        // behind.
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetWidth(this.handle, p.getPeer()));
            return p.getInt();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetWidth(long peer, long outWidth);

    public int getHeight() {
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetHeight(this.handle, p.getPeer()));
            return p.getInt();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetHeight(long peer, long outHeight);

    public float getFrameRate() {
        FloatPointer p = FloatPointer.allocate();
        try {
            RawException.check(GetFrameRate(this.handle, p.getPeer()));
            return p.getFloat();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetFrameRate(long peer, long outFrameRate);

    public long getFrameCount() {
        LongPointer p = LongPointer.allocate();
        try {
            RawException.check(GetFrameCount(this.handle, p.getPeer()));
            return p.readValue();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetFrameCount(long peer, long outFrameCount);

    /**
     * If native code leaves the slot zero, the result is null rather than an empty string.
     */
    public String getTimecode(long frameIndex) {
        Pointer<?> wrap = STDLib.calloc(1L, Library.pointerSize).asPointer(BSTR.class);
        try {
            RawException.check(GetTimecodeForFrame(this.handle, frameIndex, wrap.getPeer()));

            // The slot holds a pointer to the native string. BSTRGetCharactersAndFree copies and
            // frees the string itself, while the finally frees only the slot.
            BSTR bstr = (BSTR)wrap.get();
            return BSTR.BSTRGetCharactersAndFree(bstr);
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int GetTimecodeForFrame(long peer, long frameIndex, long timecode_address);

    public IBlackmagicRawMetadataIterator getMetadataIterator() {
        PPointer wrap = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            RawException.check(GetMetadataIterator(this.handle, wrap.getPeer()));
            return new IBlackmagicRawMetadataIterator(wrap.getPointer().getPeer());
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int GetMetadataIterator(long peer, long outIterator);

    public Variant getMetadata(String key) {
        Pointer<?> wrap = STDLib.calloc(1L, Library.pointerSize);
        try {
            // Unlike the other getters, the native return value here is a variant type code rather
            // than a status, so no check is made. An unknown code throws IllegalArgumentException
            // in fromValue.
            int result = GetMetadata(this.handle, key, wrap.getPeer());
            BlackmagicRawVariantType type = BlackmagicRawVariantType.fromValue(result);
            // Variant.fromPointer decodes the slot according to that type before the slot is
            // freed.
            return Variant.fromPointer(wrap, type);
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int GetMetadata(long peer, String key, long outVariant);

    public String getCameraType() {
        Pointer<?> wrap = STDLib.calloc(1L, Library.pointerSize).asPointer(BSTR.class);
        try {
            // This follows the same string path as getTimecode.
            RawException.check(GetCameraType(this.handle, wrap.getPeer()));
            return BSTR.BSTRGetCharactersAndFree((BSTR) wrap.get());
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int GetCameraType(long peer, long outCameraType);

    public IBlackmagicRawClipProcessingAttributes cloneProcessingAttributes() {
        PPointer wrap = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            RawException.check(CloneClipProcessingAttributes(this.handle, wrap.getPeer()));
            return new IBlackmagicRawClipProcessingAttributes(wrap.getPointer().getPeer());
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int CloneClipProcessingAttributes(long peer, long outClipProcessingAttributes);

    public IBlackmagicRawJob createReadFrameJob(long frameIndex) {
        PPointer wrap = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            // No range check is made on frameIndex before it is passed on.
            RawException.check(CreateJobReadFrame(this.handle, frameIndex, wrap.getPeer()));
            return new IBlackmagicRawJob(wrap.getPointer().getPeer());
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int CreateJobReadFrame(long peer, long frameIndex, long outReadJob);
}
