/*
 * Pass-through filter that logs what flows through a pipeline stage. configure logs the track
 * description when config is on, and process returns each buffer unchanged, optionally after
 * logging its description, the layout of its backing ByteBuffers and a hex dump of their first
 * bytes. The switches and the byte limit are attributes created in the constructor, so they can be
 * changed between calls. The static dumpBuffers helper stands apart from that flow: it renders a
 * rectangle of picture samples from one or more planes as rows of hex.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Preconditions;

import de.lanteno.base.HexUtil;
import de.lanteno.base.LineSeparators;
import de.lanteno.logging.LogTarget;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.slf4j.LoggerFactory;

public class FrameDumpFilter extends BaseFilter
{
    private Attribute2<LogTarget> logger;
    private Attribute2<String> name = AttributeFactory.create("name", getClass().getName(),
        false, String.class, this);
    private Attribute2<Integer> numBytes;
    private Attribute2<Boolean> data;
    private Attribute2<Boolean> metadata;
    private Attribute2<Boolean> config;
    private Attribute2<Boolean> describeData;

    public FrameDumpFilter()
    {
        // The logger is picked here from the name value at construction time, so renaming the
        // filter later does not send output to a different logger.
        logger = AttributeFactory.create("logger", LogTarget
            .forLogger(LoggerFactory.getLogger(name.getValue())), false,
            LogTarget.class, this);
        // Upper bound on the bytes shown per backing buffer by appendPacketData; the default is
        // 100.
        numBytes = AttributeFactory.create("numBytes", 100, false, Integer.class, this);
        metadata = AttributeFactory.create("metadata", true, false, Boolean.class, this);
        // Hex dumping is off by default, while track logging and buffer layout description are on.
        data = AttributeFactory.create("data", false, false, Boolean.class, this);
        config = AttributeFactory.create("config", true, false, Boolean.class, this);
        describeData = AttributeFactory.create("describeData", true, false, Boolean.class, this);
    }

    @Override
    public FilterResult configure(MediaTrack stream)
    {
        if (getConfig().getValue())
        {
            logger.get().log(stream.toString());
        }
        return FilterResult.ofAction(FilterAction.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buf)
    {
        if (buf == null)
        {
            logger.get().log("got null input. Ignored.");
            return null;
        }

        buf.retain();
        // The message is only assembled when the target is enabled, so disabled logging costs no
        // string building.
        if (logger.get().isEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append(name.getValue());
            appendIndent(sb);
            sb.append(buf.toString());
            if (getDescribeData().getValue())
            {
                ByteBuffer[] data = buf.getBuffers();
                sb.append(LineSeparators.lineSeparator());
                appendIndent(sb);
                sb.append("Containing "
                    + data.length + " data buffers of type "
                    + buf.getMediaType());
                for (ByteBuffer b : data)
                {
                    sb.append(LineSeparators.lineSeparator());
                    appendIndent(sb);
                    sb.append("Buffer: pos=");
                    sb.append(b.position());
                    sb.append(",limit=");
                    sb.append(b.limit());
                    sb.append(",cap=");
                    sb.append(b.capacity());
                    sb.append(",addr=");
                    // The addr value is the identity hash of the ByteBuffer object, which tells
                    // buffers apart in the log; it is not a memory address.
                    sb.append(System.identityHashCode(b));
                }
            }
            if (getData().getValue())
            {
                appendPacketData(buf, sb);
            }
            logger.get().log(sb.toString());
        }
        return buf;
    }

    /**
     * bb holds one plane per buffer, and lz holds the matching line size of each plane in bytes.
     * x, y, width and height give the rectangle in pixels of the full picture, and getPlaneWidth
     * and getPlaneHeight map them to each plane.
     */
    public static String dumpBuffers(ByteBuffer[] bb, int[] lz, int x, int y, int width, int height, PixelFormat frmt){
        // Planar YUV formats need one buffer per component, and every other format needs exactly
        // one packed buffer; a mismatch, or an lz of a different length, throws
        // IllegalArgumentException.
        Preconditions.checkArgument(bb.length == (frmt.isYuv() ? frmt.getComponents() : 1),
                "Buffer[] does not match pixfmt");
        Preconditions.checkArgument(bb.length == lz.length,
                "Buffer[] does not match pixfmt");

        StringBuilder sb = new StringBuilder();
        // Packed formats store the components of a pixel side by side, so horizontal values are
        // multiplied by the component count; planar YUV keeps one component per plane and uses 1.
        // For example, a three-component packed format with a plane width of 4 pixels dumps 12
        // samples per row.
        int cpp = frmt.getComponents();
        if (frmt.isYuv()){
            cpp = 1;
        }
        for (int ix=0; ix<bb.length; ix++){
            // Sets the byte order on the caller's buffer itself, and must do so before
            // asShortBuffer, because the short view takes the order in effect when it is created.
            bb[ix].order(frmt.getByteOrder());

            // Samples wider than 8 bits are read as 16-bit values, so the byte line size is halved
            // into a stride in shorts; for example, 3840 bytes become 1920.
            if (frmt.getBitsPerSample() > 8){
                sb.append(dumpShortRows(bb[ix].asShortBuffer(), lz[ix] / 2,
                        frmt.getPlaneWidth(ix, x) * cpp , frmt.getPlaneHeight(ix, y),
                        frmt.getPlaneWidth(ix, width) * cpp, frmt.getPlaneHeight(ix, height))).append(LineSeparators.lineSeparator());
            } else {
                sb.append(dumpByteRows(bb[ix], lz[ix],
                        frmt.getPlaneWidth(ix, x) * cpp , frmt.getPlaneHeight(ix, y),
                        frmt.getPlaneWidth(ix, width) * cpp, frmt.getPlaneHeight(ix, height))).append(LineSeparators.lineSeparator());
            }
        }
        return sb.toString();
    }

    private static String dumpShortRows(ShortBuffer bb, int stride, int x, int y, int width, int height){
        StringBuilder sb = new StringBuilder();
        // Rows are addressed from index 0 of the view: with stride 1920, x 10 and y 2 the first
        // row starts at 3850, and each later row starts stride elements further on.
        int ix = x + y * stride;
        for (int iy=0; iy<height;iy++){
            sb.append(HexUtil.shortsToHex(bb, width, ix )).append(LineSeparators.lineSeparator());
            ix += stride;
        }
        return sb.toString();
    }

    private static String dumpByteRows(ByteBuffer bb, int stride, int x, int y, int width, int height){
        StringBuilder sb = new StringBuilder();
        // Same row walk as dumpShortRows, with indices and stride counted in bytes.
        int ix = x + y * stride;
        for (int iy=0; iy<height;iy++){
            sb.append(HexUtil.bytesToHex(bb, width, ix )).append(LineSeparators.lineSeparator());
            ix += stride;
        }
        return sb.toString();
    }

    private void appendIndent(StringBuilder s)
    {
        s.append("\t");
    }

    private void appendPacketData(MediaBuffer buffer, StringBuilder sb)
    {
        ByteBuffer[] vals = buffer.getBuffers();
        byte[][] vals2 = new byte[vals.length][];
        for (int i = 0; i < vals2.length; i++)
        {
            // Reading through a duplicate leaves the original buffer's position and limit
            // untouched.
            ByteBuffer m = vals[i].duplicate();
            // Copies from index 0 rather than from the current position, taking at most numBytes
            // and never reading past the limit; with limit 60 and numBytes 100, all 60 bytes are
            // taken.
            byte[] v = new byte[Math.min(numBytes.getValue(), m.limit())];
            m.position(0);
            m.get(v);
            vals2[i] = v;
        }
        sb.append(LineSeparators.lineSeparator());
        // The dump is framed by start and end marker lines that carry the filter name, with one
        // hex line per backing buffer between them.
        sb.append("----------------<<<" + name.getValue() + ">>>--------------------");
        sb.append(LineSeparators.lineSeparator());

        for (byte[] i : vals2)
        {
            sb.append(Interpolator.toHexString(i));
            sb.append(LineSeparators.lineSeparator());
        }
        sb.append("---------------->>>" + name.getValue() + "<<<--------------------");
        sb.append(LineSeparators.lineSeparator());
    }

    public Attribute2<LogTarget> getLogger()
    {
        return logger;
    }

    /**
     * Changing this value later alters the name prefix and the dump markers, but not the logger
     * chosen in the constructor.
     */
    public Attribute2<String> getNameProperty()
    {
        return name;
    }

    public Attribute2<Integer> getNumBytes()
    {
        return numBytes;
    }

    public Attribute2<Boolean> getData()
    {
        return data;
    }

    public Attribute2<Boolean> getDescribeData()
    {
        return describeData;
    }

    public Attribute2<Boolean> getConfig()
    {
        return config;
    }
}
