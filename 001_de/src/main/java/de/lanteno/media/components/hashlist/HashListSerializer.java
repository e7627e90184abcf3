/*
 * Converts a HashList to and from a JDOM element tree. serialize builds a hashlist root with a
 * version attribute, one creatorinfo element and one hash element per entry, skipping optional
 * values that are null. deserialize reads the same layout back into CreatorInfo, HashEntry and
 * HashList objects. Dates are written as offset date-time text in the system zone and parsed back
 * to instants, so a round trip keeps the instant across zones.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.base.Version;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlElementCodec;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

public class HashListSerializer extends XmlElementCodec {
    private static final String ROOT_ELEMENT = "hashlist";
    private static final String CREATION_DATE = "creationdate";
    private static final String CREATOR_INFO = "creatorinfo";
    private static final String HASH = "hash";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String USERNAME = "username";
    private static final String HOSTNAME = "hostname";
    private static final String TOOL = "tool";
    private static final String SOURCE = "source";
    private static final String START_DATE = "startdate";
    private static final String FINISH_DATE = "finishdate";
    private static final String LOG = "log";
    private static final String FILE = "file";
    private static final String SIZE = "size";
    private static final String LAST_MODIFIED = "lastmodificationdate";
    private static final String MD5_ELEMENT = "md5";
    private static final String SHA1_ELEMENT = "sha1";
    private static final String XXHASH_ELEMENT = "xxhash";
    private static final String XXHASH64_ELEMENT = "xxhash64";
    /**
     * Name used when writing xxHash64; reading accepts both this and the plain xxhash64 name.
     */
    private static final String XXHASH64BE_ELEMENT = "xxhash64be";
    private static final String NULL_ELEMENT = "null";
    private static final String HASH_DATE = "hashdate";
    /**
     * Used for both writing and reading, so the two directions always agree on the attribute name.
     */
    private static final String REFERENCE_HASH_LIST = "referencehhashlist";

    public Element serialize(HashList hashList) {
        // Version.parse in deserialize reads this short form back.
        Element mhlEl = new Element(ROOT_ELEMENT).setAttribute(VERSION, hashList.getVersion().toShortString());

        Instant creationDate = hashList.getCreationDate();
        // HashListFiles.create leaves it null, so the lists it builds have no top-level creation
        // date.
        if (creationDate != null)
            mhlEl.addContent((new Element(CREATION_DATE)).setText(formatInstant(creationDate)));

        Element creatorEl = new Element(CREATOR_INFO);
        CreatorInfo creatorInfo = hashList.getCreator();

        String name = creatorInfo.getName();
        if (name != null)
            creatorEl.addContent((new Element(NAME)).setText(name));

        // Username, hostname and tool are always written, while name, source and log appear only
        // when non-null.
        creatorEl.addContent((new Element(USERNAME)).setText(creatorInfo.getUsername()));
        creatorEl.addContent((new Element(HOSTNAME)).setText(creatorInfo.getHostname()));
        creatorEl.addContent((new Element(TOOL)).setText(creatorInfo.getTool()));

        String source = creatorInfo.getSource();
        if (source != null)
            creatorEl.addContent((new Element(SOURCE)).setText(source));

        // Start and finish dates are required; formatInstant throws NullPointerException on a null
        // instant.
        creatorEl.addContent((new Element(START_DATE)).setText(formatInstant(creatorInfo.getStartDate())));
        creatorEl.addContent((new Element(FINISH_DATE)).setText(formatInstant(creatorInfo.getFinishDate())));

        String log = creatorInfo.getLog();
        if (log != null)
            creatorEl.addContent((new Element(LOG)).setText(log));

        mhlEl.addContent(creatorEl);
        // Entries keep list order, which deserialize restores from the order of the hash elements.
        Iterator entryIterator = hashList.getEntries().iterator();

        while (entryIterator.hasNext()) {
            HashEntry entry = (HashEntry) entryIterator.next();
            Element hashEl = new Element(HASH);
            hashEl.addContent((new Element(FILE)).setText(entry.getPath()));
            hashEl.addContent(createLongElement(entry.getSize(), SIZE));
            Instant creationDate2 = entry.getCreationDate();
            if (creationDate2 != null)
                hashEl.addContent((new Element(CREATION_DATE)).setText(formatInstant(creationDate2)));

            hashEl.addContent((new Element(LAST_MODIFIED)).setText(formatInstant(entry.getLastModified())));
            Map<HashAlgorithm, String> hashes = entry.getHashes();
            String md5 = hashes.get(HashAlgorithm.MD5);
            if (md5 != null)
                hashEl.addContent((new Element(MD5_ELEMENT)).setText(md5));

            String sha1 = hashes.get(HashAlgorithm.SHA1);
            if (sha1 != null)
                hashEl.addContent((new Element(SHA1_ELEMENT)).setText(sha1));

            String xxhash = hashes.get(HashAlgorithm.XXHASH);
            if (xxhash != null)
                hashEl.addContent((new Element(XXHASH_ELEMENT)).setText(xxhash));

            // XXHASH64 is written under xxhash64be, never under the plain xxhash64 name.
            String xxhash64 = hashes.get(HashAlgorithm.XXHASH64);
            if (xxhash64 != null)
                hashEl.addContent((new Element(XXHASH64BE_ELEMENT)).setText(xxhash64));

            String xxhashNull = hashes.get(HashAlgorithm.NULL);
            // Only presence matters for NULL: an empty element is written, whatever text the map
            // holds.
            if (xxhashNull != null)
                hashEl.addContent((new Element(NULL_ELEMENT)));

            // Every entry needs a hash date; a null value fails in formatInstant.
            hashEl.addContent((new Element(HASH_DATE)).setText(formatInstant(entry.getHashDate())));

            Boolean referenceHashList = entry.getReferenceHashList();
            // Written as true or false, and only when the flag is set.
            if (referenceHashList != null)
                hashEl.setAttribute(REFERENCE_HASH_LIST, referenceHashList.toString());

            mhlEl.addContent(hashEl);
        }

        return mhlEl;
    }

    /**
     * SneakyThrows passes checked exceptions from the body to the caller without declaring them.
     */
    @SneakyThrows
    public HashList deserialize(Element root) {
        Version version = Version.parse(root.getAttributeValue(VERSION));

        Element cdEl = root.getChild(CREATION_DATE);
        Instant creationDate = null;
        if (cdEl != null)
            creationDate = parseInstant(cdEl.getText());

        // The creatorinfo element is required; without it, reading its children throws
        // NullPointerException.
        Element creatorEl = root.getChild(CREATOR_INFO);
        String name = creatorEl.getChildText(NAME);
        String userName = creatorEl.getChildText(USERNAME);
        String hostname = creatorEl.getChildText(HOSTNAME);
        String tool = creatorEl.getChildText(TOOL);
        String source = creatorEl.getChildText(SOURCE);
        // Start and finish dates must be present; parsing the null text of a missing element
        // throws.
        Instant startDate = parseInstant(creatorEl.getChildText(START_DATE));
        Instant finishDate = parseInstant(creatorEl.getChildText(FINISH_DATE));
        String log = creatorEl.getChildText(LOG);

        CreatorInfo creatorInfo = new CreatorInfo(name, userName, hostname, tool, source, startDate, finishDate, log);

        List<Element> hashEls = root.getChildren(HASH);
        List<HashEntry> entries = new ArrayList<>();

        for (Element hashEl : hashEls) {
            String path = hashEl.getChildText(FILE);
            long size = getLong(hashEl.getChild(SIZE));
            Element cd2Text = hashEl.getChild(CREATION_DATE);

            Instant creationDate2 = null;
            if (cd2Text != null)
                creationDate2 = parseInstant(cd2Text.getText());

            // Last-modified here and hash date below must exist in every hash element, or parsing
            // throws.
            Instant lastModified = parseInstant(hashEl.getChildText(LAST_MODIFIED));

            // Absent elements are still put as null values, so lookups return null just as for
            // missing keys, and serialize skips them.
            Map<HashAlgorithm, String> values = new HashMap<>();

            String md5 = hashEl.getChildText(MD5_ELEMENT);
            values.put(HashAlgorithm.MD5, md5);

            String sha1 = hashEl.getChildText(SHA1_ELEMENT);
            values.put(HashAlgorithm.SHA1, sha1);

            String xxhash = hashEl.getChildText(XXHASH_ELEMENT);
            values.put(HashAlgorithm.XXHASH, xxhash);

            String xxhash64 = hashEl.getChildText(XXHASH64_ELEMENT);
            values.put(HashAlgorithm.XXHASH64, xxhash64);

            // xxhash64be overrides plain xxhash64: a hash element with xxhash64 a and xxhash64be b
            // ends up with b.
            String xxhash64be = hashEl.getChildText(XXHASH64BE_ELEMENT);
            if (xxhash64be != null)
                values.put(HashAlgorithm.XXHASH64, xxhash64be);

            // A written null element is empty and reads back as an empty string; a missing one
            // reads as null.
            String xxhashNull = hashEl.getChildText(NULL_ELEMENT);
            values.put(HashAlgorithm.NULL, xxhashNull);

            Instant hashDate = parseInstant(hashEl.getChildText(HASH_DATE));

            Attribute referenceHashListAttribute = hashEl.getAttribute(REFERENCE_HASH_LIST);

            Boolean referenceHashList = null;
            // A missing attribute leaves the flag null; a value that cannot be converted to a
            // boolean is reported as ImportException.
            if (referenceHashListAttribute != null) {
                try {
                    referenceHashList = referenceHashListAttribute.getBooleanValue();
                } catch (DataConversionException e) {
                    throw new ImportException("Failed to parse reference hash list attribute", e);
                }
            }

            HashEntry e = new HashEntry(path, size, creationDate2, lastModified, values, hashDate, referenceHashList);
            entries.add(e);
        }

        return new HashList(creationDate, creatorInfo, entries, version);
    }

    private static String formatInstant(Instant instant)
    {
        // Uses the system zone's offset; for example, 10:00Z in a +02:00 zone becomes text ending
        // in 12:00+02:00.
        return OffsetDateTime.ofInstant(instant, ZoneId.systemDefault()).toString();
    }

    private static Instant parseInstant(String s)
    {
        // The text must carry an offset, which is folded into the instant, so the system zone does
        // not matter here.
        return OffsetDateTime.parse(s).toInstant();
    }


}
