/*
 * Models a node of an ISO base media file box tree: each box has a type, a size, a parent and
 * ordered children. A box can read its header, skip or read child boxes, and write itself back
 * out. A static Registry, filled once in the static initializer, maps box types to subclasses;
 * create() instantiates the matching class by reflection or falls back to Unknown. After
 * readChildren() the size field holds only the box's own bytes, and totalSize() adds the children
 * back. Writing emits header, content, then children in that order, and the header length depends
 * on the large-size flag.
 */
package de.lanteno.media.isom;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.isom.boxes.CTTS;
import de.lanteno.media.isom.boxes.DINF;
import de.lanteno.media.isom.boxes.EDTS;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.FREE;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.HDLR;
import de.lanteno.media.isom.boxes.MDAT;
import de.lanteno.media.isom.boxes.MDHD;
import de.lanteno.media.isom.boxes.MDIA;
import de.lanteno.media.isom.boxes.MINF;
import de.lanteno.media.isom.boxes.MOOV;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.isom.boxes.SDTP;
import de.lanteno.media.isom.boxes.SMHD;
import de.lanteno.media.isom.boxes.STBL;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSD;
import de.lanteno.media.isom.boxes.STSS;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TKHD;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.isom.boxes.TREF;
import de.lanteno.media.isom.boxes.UDTA;
import de.lanteno.media.isom.boxes.Unknown;
import de.lanteno.media.isom.boxes.VMHD;
import de.lanteno.media.qt.boxes.CLEF;
import de.lanteno.media.qt.boxes.CSLG;
import de.lanteno.media.qt.boxes.ENOF;
import de.lanteno.media.qt.boxes.GMHD;
import de.lanteno.media.qt.boxes.PROF;
import de.lanteno.media.qt.boxes.STPS;
import de.lanteno.media.qt.boxes.TAPT;
import de.lanteno.media.qt.boxes.WIDE;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.stream.Collectors;

public class Box {

    /**
     * Shared by every box; the readChildren overload without a registry argument resolves child
     * types through it.
     */
    static Registry registry = new Registry();
    private final IsomFile header;

    private Box parent;
    private final List<Box> children = new ArrayList<Box>();

    private BoxType type;
    /**
     * Bytes belonging to this box alone once readChildren() has subtracted the children; before
     * that it is whatever setSize() stored.
     */
    private long size;
    private boolean largeSize = false;

    static {
        registry.register(CLEF.class);
        registry.register(CTTS.class);
        registry.register(CSLG.class);
        registry.register(DINF.class);
        registry.register(EDTS.class);
        registry.register(ELST.class);
        registry.register(TREF.class);
        registry.register(ENOF.class);
        registry.register(FREE.class);
        registry.register(FTYP.class);
        registry.register(HDLR.class);
        registry.register(MDAT.class);
        registry.register(MDHD.class);
        registry.register(MDIA.class);
        registry.register(MINF.class);
        registry.register(MOOV.class);
        registry.register(MVHD.class);
        registry.register(PROF.class);
        registry.register(SDTP.class);
        registry.register(SMHD.class);
        registry.register(STBL.class);
        registry.register(STCO.class);
        // STCO is registered a second time under STCO.TYPE64, so both type codes map to the same
        // class.
        registry.register(STCO.TYPE64, STCO.class);
        registry.register(STPS.class);
        registry.register(STSC.class);
        registry.register(STSD.class);
        registry.register(STSS.class);
        registry.register(STSZ.class);
        registry.register(STTS.class);
        registry.register(TAPT.class);
        registry.register(TKHD.class);
        registry.register(TRAK.class);
        registry.register(UDTA.class);
        registry.register(VMHD.class);
        registry.register(GMHD.class);
        registry.register(WIDE.class);
    }

    public Box(IsomFile header, BoxType type) {
        this.header = header;
        this.type = type;
    }

    /**
     * The size of the box as read from the underlying file plus the size of
     * all sub-boxes.
     */
    public long totalSize() {
        // Example: an own size of 40 with children totalling 60 gives 100.
        return size + childSize(this);
    }

    protected void setSize(long size) {
        this.size = size;
    }

    private long childSize(Box box) {
        long result = 0;
        for (Box child : box.getChildren()) {
            // A child's size plus its descendants equals the child's totalSize, so the recursion
            // sums each descendant exactly once.
            result += child.size + childSize(child);
        }
        return result;
    }

    /**
     * The box type.
     * 
     * @return the box type
     */
    public BoxType getType() {
        return type;
    }

    protected void setType(BoxType type) {
        this.type = type;
    }

    public boolean isLargeSize() {
        return this.largeSize;
    }

    protected void setLargeSize(boolean largeSize) {
        this.largeSize = largeSize;
    }

    public boolean isEmpty() {
        // True only when this box's own size is zero; children are not considered.
        return size == 0;
    }

    /**
     * The file header this box was created with.
     * 
     * @return the header
     */
    public IsomFile getHeader() {
        return header;
    }

    public Box getParent() {
        return parent;
    }

    public void setParent(Box parent) {
        this.parent = parent;
    }

    public List<Box> getChildren() {
        return children;
    }

    public void addChild(Box child) {
        // Children keep insertion order, which is also the order write() emits them in.
        child.setParent(this);
        children.add(child);
    }

    /**
     * Recursively searches for a box that matches the specified predicate. The
     * immediate children get tested first, then the descendants of each child
     * in turn.
     */
    @SuppressWarnings("unchecked")
    public <T extends Box> T find(Predicate<? super Box> predicate) {
        for (Box child : children) {
            if (predicate.apply(child)) {
                return (T) child;
            }
        }
        for (Box child : children) {
            Box found = child.find(predicate);
            if (found != null) {
                return (T) found;
            }
        }
        // Null when no descendant matches; because the cast is unchecked, a wrong T surfaces as
        // ClassCastException in the caller.
        return null;
    }

    /**
     * Returns the direct children that match, followed by the matches inside each child's subtree
     * in child order; the list is empty when nothing matches.
     */
    public List<Box> findAll(BoxPredicate predicate) {
        List<Box> result = new ArrayList<Box>();
        for (Box child : children) {
            if (predicate.apply(child)) {
                result.add(child);
            }
        }
        for (Box child : children) {
            result.addAll(child.findAll(predicate));
        }
        return result;
    }

    public void applyHeader(BoxReader reader) throws IOException {
        // Default handling for a box whose payload is not parsed: the payload is skipped. Example:
        // a totalSize of 24 with an 8-byte header skips 16 bytes. The state check rejects totals
        // smaller than the header.
        Preconditions.checkState(totalSize() >= headerSize(),
                String.format(
                        "size should be at least headersize, size=%d, headersize=%d",
                        totalSize(), headerSize()));
        reader.skip(totalSize() - headerSize());
    }

    protected final void writeHeader(BoxWriter writer) throws IOException {
        // With large size, the 32-bit field holds 1 and the real size follows the type code as a
        // 64-bit value. Otherwise the total is cast to int, keeping only its low 32 bits.
        writer.writeInt(largeSize ? 1 : ((int) totalSize()));
        writer.writeInt(type.getCode());
        if (largeSize) {
            writer.writeLong(totalSize());
        }
    }

    /**
     * Subclasses override this to emit their payload between the header and the children.
     */
    protected void writeContent(BoxWriter writer) throws IOException {
        // no content to write for base class
    }

    protected final void writeChildren(BoxWriter writer) throws IOException {
        for (Box child : children) {
            child.write(writer);
        }
    }

    /**
     * Writes header, payload, then children; the size written in the header is totalSize(), which
     * already includes the children.
     */
    public void write(BoxWriter writer) throws IOException {
        writeHeader(writer);
        writeContent(writer);
        writeChildren(writer);
    }

    protected int headerSize() {
        // A 4-byte size plus a 4-byte type, with 8 more bytes for the 64-bit size.
        return largeSize ? 16 : 8;
    }

    @Override
    public String toString() {
        return String
                .format("['%s', size=%d (%s)]", getType(), totalSize(),
                        ByteUnit.forSize(totalSize()).format(totalSize(), 2));
    }

    protected void readChildren(BoxReader reader) throws IOException {
        readChildren(reader, registry);
    }

    protected void readChildren(BoxReader reader, Registry registry) throws IOException {
        long currentPos = 0;
        // A non-zero size yields the absolute end of this box's payload, taking the reader to sit
        // just past the header. Example: a box starting at 100 with an 8-byte header and a total
        // of 60 has the reader at 108, giving an end of 108 + 52 = 160. A zero size passes 0
        // instead.
        if (totalSize() != 0) {
            currentPos = reader.position() + totalSize()
                    - headerSize();
        }
        BoxUtils.readBoxes(getHeader(), reader, currentPos, this, registry,
                children);
        // Subtracts the children's totals so size keeps only the box's own bytes; otherwise
        // totalSize() would count the children twice. Example: a read size of 100 with children
        // totalling 60 leaves 40.
        LongSummaryStatistics statistics = children.stream().collect(Collectors.summarizingLong(Box::totalSize));
        size -= statistics.getSum();
    }

    public static class Registry {
        /**
         * Keyed by BoxType, whose equality and hash use only the integer code.
         */
        private Map<BoxType, Class<? extends Box>> types = new HashMap<BoxType, Class<? extends Box>>();

        public void register(Class<? extends Box> boxClass) {
            types.put(typeOf(boxClass), boxClass);
        }

        public void register(BoxType type, Class<? extends Box> boxClass) {
            types.put(type, boxClass);
        }

        /**
         * Reads the class's public TYPE field by reflection. A missing field, or one whose
         * declared type is not BoxType or a supertype, is rejected with IllegalArgumentException.
         */
        private BoxType typeOf(Class<? extends Box> boxClass) {
            Field field;
            try {
                field = boxClass.getField("TYPE");
            }
            catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(boxClass.getName()
                        + " does not declare a TYPE field");
            }
            if (!field.getType().isAssignableFrom(BoxType.class)) {
                throw new IllegalArgumentException(boxClass.getName()
                        + " does not declare a TYPE field of type BoxType");
            }
            try {
                // For a static field the object argument is ignored.
                return (BoxType) field.get(boxClass);
            }
            catch (IllegalAccessException e) {
                throw new AssertionError();
            }
        }

        private Class<? extends Box> lookup(BoxType type,
                Map<BoxType, Class<? extends Box>> availability) {
            Class<? extends Box> result = availability.get(type);
            if (result == null) {
                return null;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        public <T extends Box> T create(IsomFile header, BoxType type) {
            Class<? extends Box> clazz = lookup(type, types);
            try {
                Constructor<?>[] constructors;
                if (clazz == null) {
                    return (T) new Unknown(header, type);
                }
                constructors = clazz.getConstructors();
                int index = -1;
                Object[] args = null;
                for (int i = 0; i < constructors.length; i++) {
                    Class<?>[] types = constructors[i].getParameterTypes();
                    if ((types.length == 1)
                            && (IsomFile.class.isAssignableFrom(types[0]))) {
                        index = i;
                        args = new Object[] { header };
                    }
                    else if ((types.length == 2)
                            && (IsomFile.class.isAssignableFrom(types[0]))
                            && (BoxType.class.isAssignableFrom(types[1]))) {
                        index = i;
                        args = new Object[] { header, type };
                        break;
                    }
                }
                if (index != -1) {
                    return (T) constructors[index].newInstance(args);
                }
                else {
                    throw new IllegalArgumentException(
                            "no matching constructor found for "
                                    + clazz.getName());
                }
            }
            catch (Exception e) {
                throw new RuntimeException("failed creating builder from "
                        + clazz.getName(), e);
            }
        }
    }
}
