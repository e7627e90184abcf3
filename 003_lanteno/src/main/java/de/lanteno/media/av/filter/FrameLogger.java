/*
 * Debugging filter that passes buffers through while writing a text description of each one to a
 * configurable logger. process2 builds one multi-line message from the filter name, the buffer's
 * toString, optional per-buffer position, limit, capacity and identity hash, and an optional hex
 * dump of the first numBytes bytes of every buffer. configure logs the track description when the
 * config flag is set. The static describeBuffers helper formats a rectangular pixel region plane
 * by plane, as hex bytes or as 16-bit values depending on the pixel format's bit depth.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.DebugDumps;
import de.lanteno.base.TextUtils;
import de.lanteno.logging.LevelLogger;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.stream.Track;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.slf4j.LoggerFactory;

/**
 * A FrameFilter for debugging, which logs information about the processed
 * frames.
 */
public class FrameLogger extends BaseFilter {

	private Attribute2<LevelLogger> logger;
	private Attribute2<String> name = Attributes2.create("name", getClass().getName(), false, String.class, this);
	/**
	 * Upper bound on the bytes dumped per buffer when data logging is on; the default is 100.
	 */
	private Attribute2<Integer> numBytes;
	private Attribute2<Boolean> logMetadata;
	private Attribute2<Boolean> logData;
	private Attribute2<Boolean> logConfig;
	private Attribute2<Boolean> logDescribeData;

	public FrameLogger() {
		// The logger is named after the default name at construction, so a later change to the
		// name attribute only changes the message prefix.
		this.logger = Attributes2.create("logger", LevelLogger.info(LoggerFactory.getLogger(name.getValue())), false, LevelLogger.class, this);
		this.numBytes = Attributes2.create("numBytes", 100, false, Integer.class, this);
		this.logMetadata = Attributes2.create("metadata", true, false, Boolean.class, this);
		this.logData = Attributes2.create("data", false, false, Boolean.class, this);
		this.logConfig = Attributes2.create("config", true, false, Boolean.class, this);
		this.logDescribeData = Attributes2.create("describeData", true, false, Boolean.class, this);
	}

	@Override
	public FrameFilter.Decision configure(Track stream) {
		if (getLogConfig().getValue()) {
			this.logger.getValue().log(stream.toString());
		}
		return FrameFilter.Decision.of(Action.APPLY);
	}

	@Override
	public MediaBuffer process2(MediaBuffer frame) {
		// A null input is logged and returned as null.
		if (frame == null) {
			logger.getValue().log("got null input. Ignored.");
			return null;
		}
		// This is called before checking whether logging is enabled, so it happens for every
		// buffer.
		frame.makeWritable();
		if (this.logger.getValue().isEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.name.getValue());
			appendIndent(sb);
			sb.append(frame.toString());
			if (getLogDescribeData().getValue()) {
				ByteBuffer[] buffers = frame.getBuffers();
				sb.append(TextUtils.getLineSeparator());
				appendIndent(sb);
				sb.append("Containing ");
				sb.append(buffers.length);
				sb.append(" data buffers of type ");
				sb.append(frame.getMediaType());
				for (ByteBuffer buffer : buffers) {
					sb.append(TextUtils.getLineSeparator());
					appendIndent(sb);
					sb.append("Buffer: pos=");
					sb.append(buffer.position());
					sb.append(",limit=");
					sb.append(buffer.limit());
					sb.append(",cap=");
					sb.append(buffer.capacity());
					sb.append(",addr=");
					// This is an identity hash, not a memory address; it tells distinct buffer
					// objects apart.
					sb.append(System.identityHashCode(buffer));
				}
			}
			if (this.logData.getValue()) {
				dumpData(frame, sb);
			}
			this.logger.getValue().log(sb.toString());
		}
		return frame;
	}

	public static String describeBuffers(ByteBuffer[] buffers, int[] strides, int widthOffset, int heightOffset, int width, int height, PixelFormat format) {
		// Planar formats need one buffer per component and packed formats exactly one, and there
		// must be one stride per buffer.
		Preconditions.checkArgument(buffers.length == (format.isPlanar() ? format.getComponentCount() : 1), "Buffer[] does not match pixfmt");
		Preconditions.checkArgument(buffers.length == strides.length, "Buffer[] does not match pixfmt");
		StringBuilder sb = new StringBuilder();
		// For packed formats, plane widths are multiplied by the component count so that width and
		// offset count values rather than pixels. Planar planes hold one component each.
		int fct = format.getComponentCount();
		if (format.isPlanar()) {
			fct = 1;
		}
		for (int i = 0; i < buffers.length; i++) {
			// Sets the byte order on the caller's buffers, and that order stays in effect after
			// the call.
			buffers[i].order(format.getByteOrder());
			if (format.getAverageBitsPerPixel() > 8) {
				// For formats above 8 bits per pixel the buffer is read as 16-bit values, so the
				// byte stride is halved to count shorts.
				sb.append(describeShortBuffer(buffers[i].asShortBuffer(), strides[i] / 2, format.planeWidth(i, widthOffset) * fct, format.planeHeight(i, heightOffset), format.planeWidth(i, width) * fct,
						format.planeHeight(i, height))).append(TextUtils.getLineSeparator());
			} else {
				sb.append(describeByteBuffer(buffers[i], strides[i], format.planeWidth(i, widthOffset) * fct, format.planeHeight(i, heightOffset), format.planeWidth(i, width) * fct,
						format.planeHeight(i, height))).append(TextUtils.getLineSeparator());
			}
		}
		return sb.toString();
	}

	private static String describeShortBuffer(ShortBuffer buffer, int stride, int widthOffset, int heightOffset, int width, int height) {
		StringBuilder sb = new StringBuilder();
		int start = widthOffset * 2 + heightOffset * stride;
		for (int i = 0; i < height; i++) {
			sb.append(DebugDumps.shortDumpAt(buffer, width, start)).append(TextUtils.getLineSeparator());
			start += stride;
		}
		return sb.toString();
	}

	private static String describeByteBuffer(ByteBuffer buffer, int stride, int widthOffset, int heightOffset, int width, int height) {
		StringBuilder sb = new StringBuilder();
		// Example: widthOffset 4, heightOffset 2 and stride 64 start at 132, and each further row
		// begins 64 later.
		int start = widthOffset + heightOffset * stride;
		for (int i = 0; i < height; i++) {
			sb.append(DebugDumps.hexDumpAt(buffer, width, start)).append(TextUtils.getLineSeparator());
			start += stride;
		}
		return sb.toString();
	}

	private void appendIndent(StringBuilder sb) {
		sb.append("\t");
	}

	private void dumpData(MediaBuffer frame, StringBuilder sb) {
		ByteBuffer[] buffers = frame.getBuffers();
		byte[][] byteData = new byte[buffers.length][];
		for (int i = 0; i < byteData.length; i++) {
			ByteBuffer buf = buffers[i];
			// Dumps at most numBytes bytes, so a buffer with limit 40 and numBytes 100 gives 40
			// bytes.
			byte[] data = new byte[Math.min(numBytes.getValue(), buf.limit())];
			// Reads from absolute position 0 and then rewinds, which leaves the position at 0
			// whatever it was before.
			buf.position(0);
			buf.get(data);
			byteData[i] = data;
			buf.rewind();
		}
		sb.append(TextUtils.getLineSeparator());
		sb.append("----------------<<<" + this.name.getValue() + ">>>--------------------");
		sb.append(TextUtils.getLineSeparator());
		for (byte[] data : byteData) {
			sb.append(TextUtils.toHex(data));
			sb.append(TextUtils.getLineSeparator());
		}
		sb.append("---------------->>>" + this.name.getValue() + "<<<--------------------");
		sb.append(TextUtils.getLineSeparator());
	}

	// Getters

	public Attribute2<LevelLogger> getLogger() {
		return logger;
	}

	public Attribute2<String> getName() {
		return name;
	}

	public Attribute2<Integer> getNumBytes() {
		return numBytes;
	}

	public Attribute2<Boolean> getLogData() {
		return logData;
	}

	public Attribute2<Boolean> getLogDescribeData() {
		return logDescribeData;
	}

	public Attribute2<Boolean> getLogConfig() {
		return logConfig;
	}
}
