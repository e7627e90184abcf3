/*
 * Wraps one native file handle. open turns a path, a format and options into a handle, getMetadata
 * and the put methods pass that handle to native code with serialized packets, and close releases
 * it.
 */
package de.lanteno.xmp;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class XMPFiles extends XMP implements AutoCloseable {
	
	static {
		loadLibraries(XMPFiles.class);
	}	
	
	private long handle;
	
	public XMPFiles(long handle) {
		super();
		this.handle = handle;
	}

	public static XMPFiles open(@Nonnull File file, @Nonnull FileFormat format, OpenFileOptions... options) {
		Preconditions.checkNotNull(file);
		Preconditions.checkNotNull(format);
		
		String absolutePath = file.getAbsolutePath();
		
		// The mask starts at 0, so calling with no options passes 0 as the open flags.
		int mask = 0;
		for(OpenFileOptions option : options) {
			mask |= option.value();
		}
		
		long fileHandle = OpenFile0(absolutePath.getBytes(StandardCharsets.UTF_8), format.getCode(), mask);
		
		// A zero handle from native code is returned as null rather than thrown as an exception,
		// so callers must check the result.
		return fileHandle != 0 ? new XMPFiles(fileHandle) : null;
	}
	
	private static native long OpenFile0(byte[] pathBuffer, long format, int openFlags);
	
	public XMPMeta getMetadata() throws XMPException {
		byte[] packet = GetXMP0(handle);
		// A missing packet yields null, while a packet that fails to parse raises XMPException.
		if(packet == null) {
			return null;
		}
		return XMPMetaFactory.parseFromBuffer(packet);
	}
	
	private native byte[] GetXMP0(long handle);

	public boolean canPutMetadata(@Nonnull XMPMeta meta) throws XMPException {
		Preconditions.checkNotNull(meta);
		// Serialized with the same options as putMetadata, so the check sees the same bytes a put
		// would write.
		byte[] packet = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions(80));
		return CanPutXMP0(handle, packet);
	}
	
	private native boolean CanPutXMP0(long handle, byte[] packet);
	
	public void putMetadata(@Nonnull XMPMeta meta) throws XMPException {
		Preconditions.checkNotNull(meta);
		byte[] packet = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions(80));
		PutXMP0(handle, packet);
	}
	
	private native void PutXMP0(long handle, byte[] packet);

	/**
	 * Close file
	 */
	@Override
	public void close() {
		// The handle is replaced by the native result, and once that result is 0, further close
		// calls do nothing.
		if(handle != 0) {
			handle = CloseFileAndDestroy0(handle);
		}
	}
	
	private native long CloseFileAndDestroy0(long handle);
}
