/*
 * Moves hash lists between CopyResult, HashList and .mhl files in a destination folder. create
 * turns a finished CopyResult into a HashList, reading size and dates from each copied file in the
 * destination and hex-encoding its xxHash64 bytes. write serializes the list to a time-stamped
 * file and only then removes older .mhl files. read picks the newest .mhl file by creation time
 * and parses it. computeHash reads a file fully to get its checksum and the time this took.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;
import de.lanteno.content.HashingInputStream;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.xml.XmlDocuments;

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
 * Use this to:
 *<pre>
 * - write mhl file at the end of a copy operation.
 * - read the latest mhl file of a destination at the start of a copy operation.
 *</pre>
 *
 */
class HashListFiles {

    /**
     * Compared exactly with the extension from FileUtils.getExtension when listing hash-list
     * files.
     */
    private final static String EXTENSION = "mhl";
    private final static Logger LOG = LoggerFactory.getLogger(OffloadingManager.class);

    /**
     * Replaces every .mhl file in the folder with one new file. A failed write is only logged; the
     * old files are kept in that case.
     */
    static void write(@Nonnull HashList hashList, @Nonnull HashListSerializer serializer, @Nonnull Folder folder) {
        Preconditions.checkNotNull(hashList, "Media hash list cannot be null");
        Preconditions.checkNotNull(serializer, "Serializer cannot be null");
        Preconditions.checkNotNull(folder, "destination cannot be null");

        // Serialization happens before any file is touched, so a failure here leaves the folder
        // unchanged.
        Element el = serializer.serialize(hashList);

        // The name carries the current second, so two writes within one second produce the same
        // name and the later one overwrites the earlier.
        String filename = buildFileName(folder);
        RegularFile mhlFile = folder.resolveFile(filename);

        Document doc = new Document(el);
        try {
            XmlDocuments.writeFile(doc, mhlFile, "utf-8", Format.getPrettyFormat(), WriteOption.OVERWRITE);
            // Old files are removed only once the new file is written; the new file is kept.
            deleteExisting(folder, filename);
        } catch (IOException e) {
            LOG.warn("Failed to write media hash list to item {}", mhlFile, e);
            // Removes whatever part of the new file was written, so a failed write leaves no
            // partial .mhl behind.
            if (mhlFile.exists()) {
                mhlFile.delete();
            }
        }
    }


    @lombok.SneakyThrows
    static HashList read(@Nonnull HashListSerializer serializer, @Nonnull Folder folder) {
        Preconditions.checkNotNull(serializer, "Serializer cannot be null");
        Preconditions.checkNotNull(folder, "destination cannot be null");

        // A missing destination means there is no earlier hash list; CopyHashTask then seeds no
        // hashes.
        if (!folder.exists())
            return null;

        // Sorted newest first by creation time; a file whose creation time cannot be read compares
        // as equal to the other file.
        Optional<RegularFile> latest = listHashListItems(folder).stream().sorted((o1, o2) -> {
            try {
                return o2.getCreationTime().compareTo(o1.getCreationTime());
            } catch (Exception e) {
                LOG.error("Error obtaining created date for item while sorting media hash list", e);
                return 0;
            }
        }).findFirst();

        if (!latest.isPresent())
            return null;

        // Parse or deserialize failures escape unchecked through SneakyThrows instead of yielding
        // null.
        Document doc = XmlDocuments.parseFile(latest.get(), "UTF-8", false);
        HashList data = serializer.deserialize(doc.getRootElement());

        return data;
    }

    private static String buildFileName(@Nonnull Folder folder) {
        // For a folder named CARD01 this gives CARD01_, then local date and time in
        // yyyy-MM-dd_HHmmss form, then .mhl.
        return folder.getName() + "_" + OffsetDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss")) + "." + EXTENSION;
    }


    static HashList create(@Nonnull CopyResult copyResult, String appInfo, String logInfo, @Nonnull Folder destination)
    {
        Preconditions.checkNotNull(copyResult, "Copy result cannot be null");
        Preconditions.checkNotNull(destination, "destination cannot be null");

        // Every item must carry a hash; the collected descriptions let the
        // IllegalArgumentException name each item without one.
        List<String>missingHashes =
                copyResult.getItems().stream()
                        .filter(i -> i.getHash() == null)
                        .map(i -> LogFormatter.describe(i.getSource()).toString())
                        .collect(Collectors.toList());

        Preconditions.checkArgument(missingHashes.isEmpty(), "Some copy results are missing calculated hashes. Hashes missing for the following items: {%s}", Joiner.on(", ").join(missingHashes));

        // Name and source stay null, so the serializer omits both elements.
        String name = null;

        String source = null;

        String username = System.getProperty("user.name");
        // Stays empty when the local host name cannot be resolved; the list is still built.
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.warn("Failed to determine host name when creating media hash list", e);
        }

        Instant startDate = copyResult.getStartTime();
        Instant finishDate = copyResult.getEndTime();

        CreatorInfo info = new CreatorInfo(name, username, hostname, appInfo, source, startDate, finishDate, logInfo);

        List<HashEntry> entries = Lists.newArrayList();

        for (CopyItem i : copyResult.getItems()) {
            FsPath srcPath = i.getSource();
            // Size and dates come from the copied file in the destination, found by the item's
            // relative source path, not from the source file.
            RegularFile dstFile = destination.resolveFile(srcPath);

            // Stored with / as separator, as passed to LineSeparators.normalizeSeparators.
            String path = LineSeparators.normalizeSeparators(srcPath.toString(), "/");
            long size = dstFile.getSize();
            Instant creationDate = dstFile.getCreationTime().toInstant();
            Instant lastModified = dstFile.getLastModifiedTime().toInstant();

            Map<HashAlgorithm, String> hashMap = Maps.newHashMap();
            // Only xxHash64 is recorded, as hex text of the item's bytes; CopyHashTask turns it
            // back into bytes with fromHex.
            String hexXxhash64 = LineSeparators.toHex(i.getHash());
            hashMap.put(HashAlgorithm.XXHASH64, hexXxhash64);

            Instant hashDate = i.getHashTime();

            entries.add(new HashEntry(path, size, creationDate, lastModified, hashMap, hashDate, null));
        }

        // No creation date is set, so the written file has no top-level creationdate element.
        HashList list = new HashList(null, info, entries, HashList.CURRENT_VERSION);

        return list;
    }

    private static void deleteExisting(Folder folder, String kept) {
        // The exists check skips files that have already gone between listing and deletion.
        for (RegularFile mhl : listHashListItems(folder)) {
            if (mhl.exists() && !kept.equals(mhl.getName())) {
                mhl.delete();
            }
        }
    }


    private static List<RegularFile> listHashListItems(Folder folder) {
        if (!folder.exists())
            return Collections.emptyList();

        // The listing is copied into a list inside try-with-resources, because it is closed when
        // the block ends.
        try (Listing filtered = folder.filterFiles(e -> {
            RegularFile f = e;
            return f != null && EXTENSION.equals(FileUtils.getExtension(f.getName()));
        }))
        {
            return Lists.newArrayList(filtered);
        }
    }

    /**
     * SneakyThrows lets I/O errors escape unchecked; a missing file fails the precondition with
     * IllegalStateException instead.
     */
    @SneakyThrows
    static Pair<byte[], Long> computeHash(@Nonnull RegularFile file) {
        Preconditions.checkNotNull(file, "Cannot read hash of null item");
        Preconditions.checkState(file.exists(), "Cannot read hash for non existing item");

        // Started before the stream opens, so the reported time covers opening as well as reading.
        Stopwatch watch = Stopwatch.createStarted();
        try (HashingInputStream has = new HashingInputStream(file.openStream());
             OutputStream oos = ByteStreams.nullOutputStream())
        {
            // All bytes pass through the hashing stream into a null sink, with a 64 KiB size
            // argument; only the checksum is kept.
            StreamCopier.copy(has, oos, 64, ByteUnit.KIBIBYTES);
            long hashTimeInMillis = watch.stop().elapsed(TimeUnit.MILLISECONDS);
            // The checksum is read only after the copy, once the whole file has been consumed.
            return Pair.of(has.getChecksum(), hashTimeInMillis);
        }
    }




}
