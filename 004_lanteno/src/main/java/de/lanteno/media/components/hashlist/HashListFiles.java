/*
 * Writes, finds and reads ASC media hash list (.mhl) files in a destination folder, builds a hash
 * list from a copy result, and computes single-file hashes. write serializes a list through
 * HashListSerializer into a new timestamp-named file and then deletes every other .mhl file in the
 * folder. readLatest sorts the folder's .mhl files by creation time and parses the newest.
 * createFromCopyResult reads size and dates from the copied files at the destination, so it must
 * run after the copy has finished. computeHash streams one item through a hashing stream and
 * reports the elapsed milliseconds.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashingInputStream;
import com.google.common.io.ByteStreams;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.logging.LogFormatter;
import de.lanteno.storage.ByteUnit;
import de.lanteno.storage.Closeables;
import de.lanteno.storage.CopyOptionsBuilder;
import de.lanteno.storage.ItemListing;
import de.lanteno.storage.MediaItem;
import de.lanteno.content.Folder;
import de.lanteno.storage.ResourcePath;
import de.lanteno.storage.WriteMode;
import de.lanteno.storage.hash.HashAlgorithm;
import de.lanteno.storage.util.IndexStore;
import de.lanteno.xml.XmlFiles;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASC Media Hash List lookup, reading and writing API.
 */
class HashListFiles {

    private static final String EXTENSION = "mhl";

    private static final Logger log = LoggerFactory.getLogger(Offloader.class);

    /**
     * Writes the provided hash list to a file on the provided destination file system
     * top directory.
     *
     * @param hashList The hash list to write.
     * @param ser      Serializes the media hash list to its JDOM representation.
     * @param dest     File system location to target top most directory.
     */
    static void write(@Nonnull MediaHashList hashList,
                      @Nonnull HashListSerializer ser,
                      @Nonnull Folder dest) {

        Preconditions.checkNotNull(hashList, "Media hash list cannot be null");
        Preconditions.checkNotNull(ser, "Serializer cannot be null");
        Preconditions.checkNotNull(dest, "destination cannot be null");

        // Serialization happens before anything is written, so a serializer failure leaves the
        // folder untouched.
        final Element listElement = ser.serialize(hashList);

        final String hashListFileName = buildFileName(dest);
        final MediaItem hashListFile = dest.getChild(hashListFileName);

        Document document = new Document(listElement);
        try {
            XmlFiles.write(
                    document,
                    hashListFile,
                    "utf-8",
                    Format.getPrettyFormat(),
                    WriteMode.OVERWRITE);
            // Old lists are deleted only once the new one is written, so readLatest finds only the
            // new one; a failed write keeps them.
            cleanUpItems(dest, hashListFileName);
        } catch (IOException e) {
            // IOExceptions from writing or clean-up are logged as warnings and not rethrown, so
            // callers get no signal of the outcome.
            log.warn("Failed to write media hash list to item {}", hashListFile, e);
        }

    }

    /**
     * Detects, reads and deserializes the latest available media hash list file if any.
     *
     * @param ser  Deserializes the list.
     * @param dest The destination to scan for a hash list file.
     * @return The hash list or null if none available.
     */
    static MediaHashList readLatest(@Nonnull HashListSerializer ser,
                              @Nonnull Folder dest) {

        Preconditions.checkNotNull(ser, "Serializer cannot be null");
        Preconditions.checkNotNull(dest, "destination cannot be null");

        // A missing folder yields null rather than an error, the same as a folder without .mhl
        // files.
        if (!dest.exists()) {
            return null;
        }

        final List<MediaItem> hashFiles = listHashFiles(dest);

        // newest created hash list first
        final Optional<MediaItem> first = hashFiles.stream()
                .sorted((left, right) -> {
                    try {
                        // The arguments are swapped so the newest item sorts first; an item whose
                        // creation time cannot be read compares equal to everything, so its place
                        // in the order is not defined.
                        return right.getCreated().compareTo(left.getCreated());
                    } catch (IOException e) {
                        log.error("Error obtaining created date for item while sorting media hash list", e);
                        return 0;
                    }
                })
                .findFirst();

        if (!first.isPresent()) {
            return null;
        }

        final Document mhl = XmlFiles.read(first.get(), "UTF-8", false);
        final Element rootElement = mhl.getRootElement();

        return ser.deserialize(rootElement);
    }

    private static String buildFileName(@Nonnull Folder dest) {

        // The folder's own name becomes the prefix: a folder named CARD01 gets CARD01_, then the
        // local time as yyyy-MM-dd_HHmmss, then .mhl. Two writes in the same second produce the
        // same name, and the second overwrites the first.
        final String user = dest.getName();
        final String date = OffsetDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));

        return user + "_" + date + ".mhl";
    }

    /**
     * Composes a media hash list from the provided copy result.
     *
     * @param copyResult The copy result providing details about copied items and hashes.
     * @param tool       The name / description of the tool used to copy data.
     * @param logMessage Optional log message to be held by the hash list.
     * @param dest       The copy destination to be associated with the hash list file.
     * @return The media hash list.
     */
    @SneakyThrows
    static MediaHashList createFromCopyResult(
            @Nonnull CopyResult copyResult,
            String tool,
            String logMessage,
            @Nonnull Folder dest) {

        Preconditions.checkNotNull(copyResult, "Copy result cannot be null");
        Preconditions.checkNotNull(dest, "destination cannot be null");

        final List<String> itemsMissingHashes = copyResult.getItems().stream()
                .filter(item -> item.getHash() == null)
                .map(item -> LogFormatter.describe((Object) item.getFile()).toString())
                .collect(Collectors.toList());

        // When an algorithm was used, every item must carry a hash, otherwise an
        // IllegalArgumentException lists the described files lacking one; with no algorithm,
        // unhashed items are allowed. For example, an algorithm set with two unhashed files gives
        // a message naming both.
        Preconditions.checkArgument(
                copyResult.getAlgorithm() == null || itemsMissingHashes.isEmpty(),
                "Some copy results are missing calculated hashes. " +
                        "Hashes missing for the following items: {%s}", Joiner.on(", ").join(itemsMissingHashes));

        // Name and source stay null, so the serializer omits those elements.
        final String name = null;
        final String username = System.getProperty("user.name");
        // Falls back to an empty host name when the local host cannot be resolved; only a warning
        // is logged.
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn("Failed to determine host name when creating media hash list", e);
        }
        final String mhl_tool = tool;
        final String mhl_source = null;
        final Instant mhl_start = copyResult.getStartTime();
        final Instant mhl_end = copyResult.getEndTime();
        final String mhl_log = logMessage;

        final CreatorInfo creatorInfo = new CreatorInfo(
                name,
                username,
                hostname,
                mhl_tool,
                mhl_source,
                mhl_start,
                mhl_end,
                mhl_log);

        final List<HashEntry> hash = Lists.newArrayList();

        // hashes
        final HashAlgorithm algorithm = copyResult.getAlgorithm();
        for (CopiedItem copiedItem : copyResult.getItems()) {

            final ResourcePath itemPath = copiedItem.getFile();
            // Size and dates come from the file as it now exists at the destination, not from the
            // copy result; @SneakyThrows on the method lets their IOExceptions escape unchecked.
            final MediaItem mediaItem = dest.resolve(itemPath);
            final String path = LineSeparators.normalize(itemPath.toString(), "/");
            final long size = mediaItem.getSize();
            final Instant creationDate = mediaItem.getCreated().toInstant();
            final Instant lastModificationDate = mediaItem.getLastModified().toInstant();

            final Map<HashType, String> hashes = Maps.newHashMap();
            final HashCode hashCode = copiedItem.getHash();
            // The precondition above guarantees hashCode is non-null here; without an algorithm
            // the map stays empty, and the serializer then writes a null hash element.
            if (algorithm != null) {
                hashes.put(HashType.fromAlgorithm(algorithm), hashCode.toString());
            }
            // The item's recorded creation time serves as the hash date.
            final Instant hashDate = copiedItem.getCreationTime();

            HashEntry hashItem = new HashEntry(
                    path,
                    size,
                    creationDate,
                    lastModificationDate,
                    hashes,
                    hashDate,
                    null);

            hash.add(hashItem);
        }

        // A null creation date makes the serializer leave out the list-level creationdate element.
        return new MediaHashList(
                null,
                creatorInfo,
                hash,
                MediaHashList.DEFAULT_VERSION);
    }

    private static void cleanUpItems(Folder dest, String kept) {

        final List<MediaItem> hashFiles = listHashFiles(dest);
        for (MediaItem hashFile : hashFiles) {
            // Every .mhl file except the one just written is deleted; the exists check skips items
            // that are already gone.
            if (hashFile.exists() && !kept.equals(hashFile.getName())) {
                hashFile.delete();
            }
        }
    }

    private static List<MediaItem> listHashFiles(Folder dest) {
        if (!dest.exists()) {
            return Collections.emptyList();
        }
        // The listing is copied into a list inside the try block because the listing is closed on
        // return; only non-directory items with the mhl extension are kept.
        try (final ItemListing items = dest.list(
                file -> file != null
                        && !file.isDirectory()
                        && EXTENSION.equals(IndexStore.getExtension(file.getName())))) {
            return Lists.newArrayList(items);
        }
    }

    @SneakyThrows
    static Pair<HashCode, Long> computeHash(@Nonnull MediaItem media, HashAlgorithm algorithm) {
        Preconditions.checkNotNull(media, "Cannot read hash of null item");
        Preconditions.checkState(media.exists(), "Cannot read hash for non existing item");

        // The stopwatch starts before the stream opens, so the time covers opening, reading and
        // hashing.
        final Stopwatch stopwatch = Stopwatch.createStarted();

        try (final HashingInputStream his = new HashingInputStream(algorithm.getHashFunction(), media.openInputStream());
             final OutputStream nullOut = ByteStreams.nullOutputStream()) {
            // The bytes are pumped into a discarding output stream, which serves only to drive the
            // whole content through the hashing stream.
            Closeables.copy(his, nullOut, CopyOptionsBuilder.DEFAULT, ByteUnit.BYTES);
            final HashCode hashCode = his.hash();

            return Pair.of(hashCode, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        }
    }
}
