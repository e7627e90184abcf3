/*
 * Builds diagnostic strings: frames of the current call chain, and zero-padded binary or hex dumps
 * of arrays and NIO buffers. The buffer variants copy a window into a temporary array and then
 * restore the buffer position.
 */
package de.lanteno.base;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class DebugDumps {
    /**
     * elements[0] is this method's own frame, so startFrame 0 begins at the direct caller. With
     * startFrame 1 and maxFrames 2, indices 2 and 3 are returned, or fewer if the stack is
     * shorter.
     */
    public static List<StackTraceElement> callerFrames(int startFrame, int maxFrames) {
        Exception e = new Exception();
        StackTraceElement[] elements = e.getStackTrace();

        List<StackTraceElement> result = new ArrayList<>();
        for (int i = startFrame + 1; i < elements.length && i - startFrame - 1 < maxFrames; ++i) {
            result.add(elements[i]);
        }

        return result;
    }

    public static Function<StackTraceElement, String> toStringFunction() {
        return new Function<StackTraceElement, String>() {
            @Override
            public String apply(StackTraceElement elem) {
                return elem.toString();
            }
        };
    }

    public static String describeCallers(int firstCaller, int maxCallers) {
        // Calling through callerFrames adds this method's frame, so firstCaller 0 lists
        // describeCallers itself and firstCaller 1 starts at its caller.
        return Joiner.on(TextUtils.getLineSeparator()).join(Iterables.transform(callerFrames(firstCaller, maxCallers), toStringFunction()));
    }

    public static String toBinary(int val) {
        // toBinaryString drops leading zeros, so the code pads with spaces and then turns them
        // into zeros: 5 becomes 29 zeros followed by 101.
        return String.format("%32s", Integer.toBinaryString(val)).replace(' ', '0');
    }

    public static String toBinary(byte[] val) {
        if (val == null) {
            return "null";
        }

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < val.length; ++i) {
            // Masking with 0xFF prevents sign extension, so byte -1 prints as 11111111 instead of
            // 32 ones.
            buf.append(String.format("%8s", Integer.toBinaryString(val[i] & 0xFF)).replace(' ', '0'));
            if (i < val.length-1) {
                buf.append(" ");
            }
        }
        return buf.toString();
    }

    public static String toBinary(ByteBuffer bb, int length) {
        return toBinary(bb, length, 0);
    }

    /**
     * advance is counted from the current position. If fewer than length bytes remain after it,
     * get throws BufferUnderflowException before the position is reset.
     */
    public static String toBinary(ByteBuffer bb, int length, int advance) {
        int oldPos = bb.position();
        byte tmp[] = new byte[length];
        bb.position(oldPos + advance);
        bb.get(tmp);
        bb.position(oldPos);
        return toBinary(tmp);
    }

    public static String hexDump(byte[] val) {
        if (val == null) {
            return "null";
        }

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < val.length; ++i) {
            // Two hex digits per byte, separated by spaces: {1, -1} gives "01 ff".
            buf.append(String.format("%02x", val[i] & 0xFF));
            if (i < val.length-1) {
                buf.append(" ");
            }
        }
        return buf.toString();
    }

    public static String hexDump(short[] val) {
        if (val == null) {
            return "null";
        }

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < val.length; ++i) {
            // Masking with 0xFFFF keeps negative shorts to four digits: -2 gives "fffe".
            buf.append(String.format("%04x", val[i] & 0xFFFF));
            if (i < val.length-1) {
                buf.append(" ");
            }
        }
        return buf.toString();
    }

    public static String hexDump(ByteBuffer bb) {
        // Dumps everything from the position to the limit, without moving the position.
        return hexDump(bb, bb.remaining());
    }

    public static String hexDump(ByteBuffer bb, int length) {
        return hexDump(bb, length, 0);
    }

    public static String hexDump(ByteBuffer bb, int length, int advance) {
        int oldPos = bb.position();
        byte tmp[] = new byte[length];
        bb.position(oldPos + advance);
        bb.get(tmp);
        bb.position(oldPos);
        return hexDump(tmp);
    }

    /**
     * Same windowing for shorts; length and advance are counted in shorts, not bytes.
     */
    public static String hexDump(ShortBuffer sb, int length, int advance) {
        int oldPos = sb.position();
        short tmp[] = new short[length];
        sb.position(oldPos + advance);
        sb.get(tmp);
        sb.position(oldPos);
        return hexDump(tmp);
    }
}
