/*
 * Pass-through filter that logs each stream configuration and each buffer without changing them,
 * plus static helpers that dump a rectangle of image planes as hex or short values. Attributes set
 * the log target, a label, how many leading bytes to copy and which parts to print. configure logs
 * the stream when config is true. process builds one multi-line message per buffer, and only when
 * the logger is enabled. The returned buffer is the input itself, retained once per call.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.base.DebugDumps;
import de.lanteno.base.LineSeparators;
import de.lanteno.logging.LevelLogger;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.Stream2;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.slf4j.LoggerFactory;

public class PacketDumpFilter extends BaseFilter {

    private Attribute2<LevelLogger> logger;
    /**
     * Initialised in its declaration so that its default is available when the constructor creates
     * the logger from it; changing name later does not rename that logger.
     */
    private Attribute2<String> name = AttributeFactory.create("name", getClass().getName(), false, String.class, this);
    private Attribute2<Integer> numBytes;
    private Attribute2<Boolean> data;
    private Attribute2<Boolean> metadata;
    private Attribute2<Boolean> config;
    private Attribute2<Boolean> describeData;

    public PacketDumpFilter() {
        logger = AttributeFactory.create("logger", LevelLogger.info(LoggerFactory.getLogger(name.getValue())), false, LevelLogger.class, this);
        numBytes = AttributeFactory.create("numBytes", 100, false, Integer.class, this);
        metadata = AttributeFactory.create("metadata", true, false, Boolean.class, this);
        // Raw byte dumps are off by default; metadata, config and describeData default to true.
        data = AttributeFactory.create("data", false, false, Boolean.class, this);
        config = AttributeFactory.create("config", true, false, Boolean.class, this);
        describeData = AttributeFactory.create("describeData", true, false, Boolean.class, this);
    }

    @Override
    public StageResult configure(Stream2 stream) {
        if (getConfig().getValue().booleanValue()) {
            logger.getValue().log(stream.toString());
        }
        return StageResult.of(FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {
        // A null input is logged and returned as null, without calling retain.
        if (input == null) {
            logger.getValue().log("got null input. Ignored.");
            return null;
        }
        // retain runs for every non-null input, whether or not logging is enabled.
        input.retain();
        // The message is built only when the logger is enabled, so disabled logging skips all
        // string work.
        boolean log = logger.getValue().isEnabled();
        if (log) {
            StringBuilder sb = new StringBuilder();
            sb.append(name.getValue());
            appendIndent(sb);
            sb.append(input.toString());

            if (getDescribeData().getValue().booleanValue()) {
                ByteBuffer[] buffers = input.getBuffers();
                sb.append(LineSeparators.lineSeparator());
                appendIndent(sb);
                sb.append("Containing ").append(buffers.length).append(" data buffers of type ").append(input.getMediaType());
                for (ByteBuffer buffer : buffers) {
                    sb.append(LineSeparators.lineSeparator());
                    appendIndent(sb);
                    sb.append("Buffer: pos=").append(buffer.position()).append(",limit=").append(buffer.limit()).append(",cap=")
                            .append(buffer.capacity()).append(",addr=").append(System.identityHashCode(buffer));
                }
            }

            if (getData().getValue().booleanValue()) {
                appendData(input, sb);
            }

            logger.getValue().log(sb.toString());
        }
        return input;
    }

    @SuppressWarnings("boxing")
    public static String formatPlanes(ByteBuffer[] bufs, int[] ls, int x, int y, int width, int height, PixelFormat pf) {
        // Planar formats need one buffer per component and packed formats exactly one; ls must
        // hold one line size per buffer.
        Preconditions.checkArgument(bufs.length == (pf.isPlanar() ? pf.getComponentCount() : 1), "Buffer[] does not match pixfmt");
        Preconditions.checkArgument(bufs.length == ls.length, "Buffer[] does not match pixfmt");
        StringBuilder sb = new StringBuilder();
        // Packed rows interleave all components, so x and width are multiplied by the component
        // count, while planar planes use 1. Example: 3 packed components with x 2 and width 4 give
        // start column 6 and 12 values.
        int multiplier = pf.getComponentCount();
        if (pf.isPlanar()) {
            multiplier = 1;
        }
        for (int i = 0; i < bufs.length; i++) {
            final ByteBuffer buffer = bufs[i];
            // Sets the byte order on the caller's buffer, and the change persists after return.
            buffer.order(pf.getByteOrder());
            if (pf.getAverageBitsPerPixel() > 8) {
                // Above 8 bits per pixel the plane is read as shorts, so the line size in bytes is
                // halved, e.g. 3840 becomes 1920.
                sb.append(formatShortRows(buffer.asShortBuffer(), ls[i] / 2, pf.planeWidth(i, x) * multiplier, pf.planeHeight(i, y),
                        pf.planeWidth(i, width) * multiplier, pf.planeHeight(i, height))).append(LineSeparators.lineSeparator());
            } else {
                sb.append(formatByteRows(buffer, ls[i], pf.planeWidth(i, x) * multiplier, pf.planeHeight(i, y), pf.planeWidth(i, width) * multiplier,
                        pf.planeHeight(i, height))).append(LineSeparators.lineSeparator());
            }
        }
        return sb.toString();
    }

    private static String formatShortRows(ShortBuffer buffer, int rowlen, int x, int y, int width, int height) {
        StringBuilder sb = new StringBuilder();
        // Example: x 3, y 2 and rowlen 960 give 3 + 1920 = 1923.
        int start = x + rowlen * y;
        for (int i = 0; i < height; i++) {
            sb.append(DebugDumps.shortDumpAt(buffer, width, start)).append(LineSeparators.lineSeparator());
            // Each printed row begins one line size further on.
            start += rowlen;
        }
        return sb.toString();
    }

    private static String formatByteRows(ByteBuffer buffer, int rowlen, int x, int y, int width, int height) {
        StringBuilder sb = new StringBuilder();
        int start = x + rowlen * y;
        for (int i = 0; i < height; i++) {
            sb.append(DebugDumps.hexDumpAt(buffer, width, start)).append(LineSeparators.lineSeparator());
            start += rowlen;
        }
        return sb.toString();
    }

    private void appendIndent(StringBuilder sb) {
        sb.append("\t");
    }

    private void appendData(MediaBuffer input, StringBuilder builder) {
        ByteBuffer[] bufs = input.getBuffers();
        byte[][] rows = new byte[bufs.length][];

        int i = 0;
        for (ByteBuffer buffer : bufs) {
            // Copies at most numBytes from absolute position 0, even if the buffer's position was
            // elsewhere.
            byte[] copy = new byte[Math.min(numBytes.getValue(), buffer.limit())];
            buffer.position(0);
            buffer.get(copy);
            rows[i++] = copy;
            // Leaves every buffer's position at 0 afterwards, whatever it was on entry.
            buffer.rewind();
        }

        builder.append(LineSeparators.lineSeparator());
        // Markers named after the filter bracket the byte rows, one row per buffer.
        builder.append("----------------<<<" + name.getValue() + ">>>--------------------");
        builder.append(LineSeparators.lineSeparator());
        for (byte[] row : rows) {
            builder.append(LineSeparators.toLine(row));
            builder.append(LineSeparators.lineSeparator());
        }
        builder.append("---------------->>>" + name.getValue() + "<<<--------------------");
        builder.append(LineSeparators.lineSeparator());
    }

    public Attribute2<LevelLogger> getLogger() {
        return logger;
    }

    public Attribute2<String> getNameAttribute() {
        return name;
    }

    public Attribute2<Integer> getNumBytes() {
        return numBytes;
    }

    public Attribute2<Boolean> getData() {
        return data;
    }

    public Attribute2<Boolean> getDescribeData() {
        return describeData;
    }

    public Attribute2<Boolean> getConfig() {
        return config;
    }
}
