package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

import com.google.common.base.Preconditions;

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
import java.util.ArrayList;
import java.util.List;

public class Box2 {

    private final MovieFile file;
    private Box2 parent;
    private List<Box2> children = new ArrayList<>();
    private final FourCC type;
    private long size;
    private boolean largeSize = false;
    private long childSizes;

    static BoxRegistry registry = new BoxRegistry();
    static {
        registry.register(CLEF.class);
        registry.register(CTTS.class);
        registry.register(CSLG.class);
        registry.register(DINF.class);
        registry.register(EDTS.class);
        registry.register(ELST.class);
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
        registry.register(STPS.class);
        registry.register(STSC.class);
        registry.register(STSD.class);
        registry.register(STSS.class);
        registry.register(STSZ.class);
        registry.register(STTS.class);
        registry.register(TAPT.class);
        registry.register(TKHD.class);
        registry.register(TRAK.class);
        registry.register(TREF.class);
        registry.register(GMHD.class);
        registry.register(UDTA.class);
        registry.register(VMHD.class);
        registry.register(WIDE.class);
    }

    public Box2(MovieFile file, FourCC type) {
        this.file = file;
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    protected void setSize(long size) {
        this.size = size;
    }

    public FourCC getType() {
        return type;
    }

    public boolean isLarge() {
        return largeSize;
    }

    protected void setLarge(boolean large) {
        largeSize = large;
    }

    /**
     * Is this an empty box, i.e. does it extends to the end of the file?
     */
    public boolean isEmpty() {
        return size == 0;
    }
    
    public MovieFile getFile() {
        return file;
    }
    
    public Box2 getParent() {
      return parent;
    }
    
    public void setParent(Box2 parent) {
      this.parent = parent;
    }

    public List<Box2> getChildren() {
        return children;
    }

    /**
     * Adds the specified box to the children and increases the size by the size of the added box.
     */
    public void addChild(Box2 b) {
        b.setParent(this);
        children.add(b);
        childSizes += b.getSize();
        setSize(getSize() + b.getSize());
    }

    /**
     * Counts the children added with addChild again at their current sizes, for a tree whose
     * tables grew after they were added (a muxer fills them while it writes samples).
     */
    public void updateSizes() {
        long now = 0;
        for (Box2 b : children) {
            b.updateSizes();
            now += b.getSize();
        }
        setSize(getSize() - childSizes + now);
        childSizes = now;
    }

    /**
     * Returns the first matching box for the specified query. Returns {@code null} if no box matched.
     */
    @SuppressWarnings("unchecked")
    public <T extends Box2> T findFirst(Query per) {
        // first look for direct children
        for (Box2 b : children) {
            if (per.apply(b)) {
                return (T) b;
            }
        }
        // then make a deep search depth-first
        for (Box2 b : children) {
            Box2 bb = b.findFirst(per);
            if (bb != null) {
                return (T) bb;
            }
        }
        return null;
    }

    /**
     * Returns a list containing all matching boxes for the specified query.
     */
    public List<Box2> findAll(Query per) {
        List<Box2> list = new ArrayList<>();
        // first look for direct children
        for (Box2 b : children) {
            if (per.apply(b)) {
                list.add(b);
            }
        }
        // then make a deep search depth-first
        for (Box2 b : children) {
            list.addAll(b.findAll(per));
        }
        return list;
    }

    public void read(ByteReader reader) {
        Preconditions.checkState(getSize() >= headerSize(),
                String.format("size should be at least headersize, size=%d, headersize=%d", getSize(), headerSize()));
        // skip the data by default
        reader.skip(getSize() - headerSize());
    }

    public void write(ByteWriter writer) throws IOException {
        writer.writeInt((largeSize) ? 1 : (int) size);
        writer.writeInt(type.getCode());
        if (largeSize) {
            writer.writeLong(size);
        }
    }

    protected int headerSize() {
        return (largeSize) ? 16 : 8;
    }

    @Override
    public String toString() {
        return String.format("['%s', size=%d (%s)]", getType(), getSize(), ByteUnit.bestFit(getSize()).format(getSize(), 2));
    }

    /**
     * Reads all child boxes from this box using the default BoxRegistry.
     */
    protected void readChildren(ByteReader reader) {
        readChildrenWith(reader, registry);
    }

    /**
     * Reads child boxes from this box using the specified BoxRegistry.
     */
    protected void readChildrenWith(ByteReader reader, BoxRegistry types) {
        long endPosition = 0;
        if (getSize() != 0) {
            endPosition = reader.position() + getSize() - headerSize();
        }
        BoxReader.readBoxes(getFile(), reader, endPosition, this, types, children);
    }

    protected void writeChildren(ByteWriter out) throws IOException {
        for (Box2 box : children) {
            box.write(out);
        }
    }

}
