package de.lanteno.media.av.pipeline.merge;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.DataStreamBuilder;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.builder.SubtitleStreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.stream.AudioTrack2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.stream.VideoTrackEntry;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.time.RationalTime;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Arranges streams from in-order pipes in a sequenced fashion
 * <p>
 * The sequencer emulates a single pipe using multiple media streams placed one after another on a shared timeline.
 */
class StreamSequencer implements Function {

    /**
     * Head of the pipe list
     */
    private StreamSequencer.Link head;

    /**
     * Stream mapping slots
     */
    private List<StreamSlot> slots;

    /**
     * Resolved virtual output streams
     */
    private List<Track> streams;

    /**
     * Accumulated once in the constructor over every pipe in list order. It starts at ZERO, and
     * nothing else changes it afterwards.
     */
    private RationalTime duration;

    /**
     * Tracks are grouped by their position in each pipe's output config. Track i of every pipe
     * lands in the same bucket and shares one virtual output track. The pipe list must not be
     * empty: an empty list leaves head null, and the loop over head then throws
     * NullPointerException.
     */
    StreamSequencer(List<Pipeline> pipes){

        slots = new ArrayList<>();
        streams = new ArrayList<>();

        /* build a linked list of pipes */
        this.head = buildLinks(pipes);

        /* group streams */
        ListMultimap<Integer, StreamSlot> group = ArrayListMultimap.create();

        duration = RationalTime.ZERO;
        // Iterating any Link starts at its head, so this walks every pipe in list order.
        for(Link pipe:this.head){
            final MediaFile out = pipe.buffer.getOutputConfig();

            duration = duration.plus(out.getDuration());

            List<Track> baseStreams = out.getTracks();
            for(int i=0; i < baseStreams.size(); i++){

                /* map by index */
                Track source = baseStreams.get(i);
                StreamSlot slot = new StreamSlot(pipe, source, i);
                // ArrayListMultimap keeps values per key in insertion order, so each bucket lists
                // its slots in pipe order. A pipe with fewer tracks has no slot in the higher
                // buckets.
                group.put(i, slot);
            }
        }

        /* generate slots and calculate offsets */
        for(Integer index:group.keySet()){
            // A key exists only after a put, so the bucket is never empty and get(0) is safe.
            List<StreamSlot> bucket = group.get(index);
            StreamSlot first = bucket.get(0);
            Track firstStream = first.stream;

            /* linear timeline */
            RationalTime linear = RationalTime.ZERO;

            /* piped offsets */
            RationalTime piped = RationalTime.ZERO;

            /* calculate the offset of each slot on the linear timeline */
            for(StreamSlot slot:bucket){

                // The first slot always gets ZERO. The second gets the first source's
                // getStartPts() plus the first pipe's output getFrameRate().
                slot.offset = piped.plus(linear);

                /* advance */
                piped = linear == RationalTime.ZERO ? slot.stream.getStartPts() : RationalTime.ZERO;
                linear = linear.plus(slot.link.buffer.getOutputConfig().getDuration());
            }

            /* generate virtual output stream */
            StreamBuilder<?> builder;

            // The builder is chosen from the bucket's first track only; tracks at the same index
            // in later pipes are not checked. An unmatched type throws, which aborts construction.
            if (firstStream instanceof VideoTrack){
                builder = new VideoStreamBuilder();
            } else if(firstStream instanceof Picture){
                builder = new AudioStreamBuilder();
            } else if(firstStream instanceof AudioTrack2){
                builder = new SubtitleStreamBuilder();
            } else if(firstStream instanceof VideoTrackEntry){
                builder = new DataStreamBuilder();
            } else {
                throw new IllegalArgumentException("Unsupported stream type: " + firstStream);
            }

            builder.copyFrom(firstStream);
            // The virtual track's duration is the value of linear summed over the whole bucket.
            builder.setDuration(linear);
            // This equals the bucket key, since every slot in the bucket was created with the same
            // index.
            builder.setIndex(first.index);

            // Every slot in the bucket receives this same instance, so equals checks against
            // output match all of them.
            firstStream = builder.build();

            streams.add(firstStream);

            /* schedule virtual output stream */
            for(StreamSlot slot:bucket){
                slot.output = firstStream;
                slots.add(slot);
            }
        }
    }

    /**
     * Build a read-only list-like structure for output pipes
     *
     * @param pipes
     *         list of output pipes
     *
     * @return read-only head of the list
     */
    private static Link buildLinks(List<Pipeline> pipes){
        // Every link points back to the first link as its head, so any link can iterate the whole
        // list. Returns null for an empty list.
        Link head, prev;
        head = prev = null;

        for (Pipeline pipe:pipes){
            Link link = new Link(pipe);
            if (head == null){
                head = link;
            }
            link.head = head;

            if (prev != null){
                link.prev = prev;
                prev.next = link;
            }
            prev = link;
        }
        return head;
    }

    Link getHead(){
        return head;
    }

    /**
     * findSlotByStream returns null for a track that is not a source here, so this throws
     * NullPointerException in that case.
     */
    public Track resolve(Track stream){
        StreamSlot slot = findSlotByStream(stream);
        return slot.output;
    }

    List<Track> getStreams(){
        return this.streams;
    }

    RationalTime getDuration(){
        return this.duration;
    }

    List<StreamSlot> slotsFor(final Track stream){
        // The result keeps the slots list order: bucket by bucket, then pipe order within a
        // bucket.
        return slots.stream().filter(slot -> slot.output.equals(stream)).collect(Collectors.toList());
    }

    /**
     * Find the first mapped slot for a given virtual stream
     *
     * @param stream
     *         the virtual stream
     *
     * @return slot containing the scheduled stream for the first pipe
     */
    StreamSlot firstSlotFor(final Track stream){
        // Returns null when no slot maps to the stream.
        return slots.stream().filter(slot -> slot.output.equals(stream)).findFirst().orElse(null);
    }

    /**
     * @param likeness
     *         predicate for the virtual output stream
     * @param at
     *         time
     *
     * @return best slot for the timestamp
     */
    StreamSlot findBestSlot(Predicate<Track> likeness, RationalTime at){
        // Picks the latest slot already started at the given time. With offsets 0, 10 and 25 and
        // at = 12, the slot at 10 wins. Sorting is stable, so on equal offsets the earlier slot in
        // the list wins. Returns null when at precedes every offset.
        return slots.stream()
                .filter(slot -> likeness.apply(slot.output) && at.compareValue(slot.offset) >= 0)
                .sorted((a, b) -> b.offset.compareValue(a.offset))
                .findFirst()
                .orElse(null);
    }

    /**
     * Matches on the output's track id rather than equals, so any output with that id qualifies.
     */
    StreamSlot findSlotAt(Track stream, RationalTime at){
        return slots.stream()
                .filter(slot -> slot.output.getIndex() == stream.getIndex() && at.compareValue(slot.offset) >= 0)
                .sorted((a, b) -> b.offset.compareValue(a.offset))
                .findFirst()
                .orElse(null);
    }

    /**
     * Matches on the source track, not the virtual output. The first equal slot wins; returns null
     * when none matches.
     */
    StreamSlot findSlotByStream(final Track stream){
        return slots.stream().filter(slot -> stream.equals(slot.stream))
                .findFirst()
                .orElse(null);
    }

    /**
     * This is a raw Function; any argument that is not a Track fails the cast with
     * ClassCastException.
     */
    @Override
    public Object apply(final Object stream){
        return resolve((Track)stream);
    }

    /**
     * Link of a pipe list
     */
    static class Link implements Iterable<Link> {

        /* pointers for navigation */
        Link head;
        Link prev;
        Link next;

        /**
         * Associated pipe
         */
        Pipeline buffer;

        /**
         * Enabled state
         */
        boolean enabled;

        /**
         * Selected streams
         */
        Set<Track> selectedStreams;

        /**
         * New links start enabled with an empty selection. LinkedHashSet keeps tracks in the order
         * they were selected.
         */
        private Link(Pipeline buffer){
            this.enabled = true;
            this.selectedStreams = new LinkedHashSet<>();
            this.buffer = buffer;
        }

        boolean hasSelection(){
            return !selectedStreams.isEmpty();
        }

        /**
         * Returns true for an empty collection.
         */
        boolean isSelectedAll(Collection<Track> streams){
            return this.selectedStreams.containsAll(streams);
        }

        boolean isSelected(Track src){
            return this.selectedStreams.contains(src);
        }

        void select(Track src){
            this.selectedStreams.add(src);
        }

        Link getNext(){
            return next;
        }

        /**
         * Restores the state the constructor sets.
         */
        void reset(){
            this.enabled = true;
            this.selectedStreams.clear();
        }

        @Nonnull
        @Override
        public Iterator<Link> iterator(){
            return new Iterator<Link>(){

                Link current;

                {
                    current = head;
                }

                @Override
                public boolean hasNext(){
                    return current != null;
                }

                // Returns the current link and then moves on; calling past the end throws
                // NoSuchElementException.
                public Link advance(){
                    if(current == null){
                        throw new NoSuchElementException();
                    }
                    Link next = current;
                    current = current.next;
                    return next;
                }

                @Override
                public Link next(){
                    return advance();
                }
            };
        }
    }

    /**
     * Sequencer slot
     * <p>
     * Used to define the order of streams for the virtual pipe
     */
    static class StreamSlot {

        /**
         * Owning pipe link
         */
        Link link;

        /**
         * Source Stream
         */
        Track stream;

        /**
         * Original stream index
         */
        int index;

        /**
         * Pipe Offset
         */
        RationalTime offset;

        /**
         * Virtual Stream Output
         */
        Track output;

        /**
         * offset and output stay null until the sequencer constructor's second pass fills them in.
         */
        StreamSlot(Link link, Track stream, int index){
            this.link = link;
            this.stream = stream;
            this.index = index;
        }

        /**
         * Calculate timestamp based on slot offset
         *
         * @param timestamp
         *         timestamp of the source stream
         *
         * @return new Timestamp
         */
        RationalTime startAt(RationalTime timestamp){
            // This uses value equality, unlike the reference test in the constructor. With offset
            // 10, a source duration of 4 and a timestamp of 6, the result is 10 + 2 plus the
            // output stream info.
            if (RationalTime.ZERO.equals(this.offset)){
                return timestamp.plus(this.output.getDurationPts());
            }
            return this.offset.plus(timestamp.minus(this.stream.getStartPts())).plus(this.output.getDurationPts());
        }

        /**
         * Calculate timestamp relative to the slot offset
         *
         * @param inputTime linear time
         *
         * @return new Timestamp
         */
        RationalTime endAt(RationalTime inputTime){
            // With inputTime 12 and offset 10, the result is 2 plus the source stream start.
            return inputTime.minus(this.offset).plus(this.stream.getDurationPts());
        }
    }
}
