/*
 * Converts a MediaHashList to and from the JDOM element tree of an ASC media hash list. serialize
 * emits a hashlist element with a version attribute, an optional creation date, a creatorinfo
 * block and one hash element per entry. deserialize reads the same names back, so both directions
 * depend on the shared constants below. Optional values that are null are left out on writing and
 * come back as null on reading. All instants are written in UTC at whole-second precision.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Strings;

import de.lanteno.base.VersionInfo;
import de.lanteno.xml.SerializationException;
import de.lanteno.xml.XmlSerializerBase;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 * ASC Media Hash List Serializer implementation.
 */
public class HashListSerializer extends XmlSerializerBase {

    /**
     * These are element and attribute names used by both serialize and deserialize; changing one
     * changes both the written format and what can be read back.
     */
    private static final String HASHLIST = "hashlist";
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
    private static final String LAST_MODIFICATION_DATE = "lastmodificationdate";
    private static final String MD5 = "md5";
    private static final String SHA1 = "sha1";
    private static final String XXHASH = "xxhash";
    private static final String XXHASH64 = "xxhash64";
    private static final String XXHASH64BE = "xxhash64be";
    private static final String NULL_HASH = "null";
    private static final String HASH_DATE = "hashdate";
    private static final String REFERENCE_HASHLIST = "referencehhashlist";

    /**
     * Serializes the provided media hash list as a JDOM element.
     * @param hashList The list to serialize.
     * @return The JDOM serialization of provided media hash list.
     */
    public Element serialize(MediaHashList hashList) {

        // The version is stored as an attribute on the root, not as a child element.
        final Element mhlElement = new Element(HASHLIST)
                .setAttribute(VERSION, hashList.getVersion().asString());

        final Instant creation = hashList.getCreationDate();
        if (creation != null) {
            mhlElement.addContent(new Element(CREATION_DATE)
                    .setText(formatInstant(creation)));
        }

        final Element creatorInfoElement = new Element(CREATOR_INFO);
        final CreatorInfo creatorInfo = hashList.getCreatorInfo();

        // name, source and log are optional and written only when non-null; username, hostname and
        // tool are always written.
        final String name = creatorInfo.getName();
        if (name != null) {
            creatorInfoElement.addContent(new Element(NAME)
                    .setText(name));
        }
        creatorInfoElement.addContent(new Element(USERNAME)
                .setText(creatorInfo.getUsername()));
        creatorInfoElement.addContent(new Element(HOSTNAME)
                .setText(creatorInfo.getHostname()));
        creatorInfoElement.addContent(new Element(TOOL)
                .setText(creatorInfo.getTool()));

        final String source = creatorInfo.getSource();
        if (source != null) {
            creatorInfoElement.addContent(new Element(SOURCE)
                    .setText(source));
        }
        // Start and finish dates are always written and must be non-null, since
        // OffsetDateTime.ofInstant rejects null.
        creatorInfoElement.addContent(new Element(START_DATE)
                .setText(formatInstant(creatorInfo.getStartDate())));
        creatorInfoElement.addContent(new Element(FINISH_DATE)
                .setText(formatInstant(creatorInfo.getFinishDate())));
        final String log = creatorInfo.getLog();
        if (log != null) {
            creatorInfoElement.addContent(new Element(LOG)
                    .setText(log));
        }
        mhlElement.addContent(creatorInfoElement);

        for (HashEntry hashEntry : hashList.getHashes()) {
            final Element hashElement = new Element(HASH);

            hashElement.addContent(new Element(FILE)
                    .setText(hashEntry.getFile()));
            hashElement.addContent(createElement(hashEntry.getSize(), SIZE));

            final Instant ce = hashEntry.getCreationDate();
            if (ce != null) {
                hashElement.addContent(new Element(CREATION_DATE)
                        .setText(formatInstant(ce)));
            }
            hashElement.addContent(new Element(LAST_MODIFICATION_DATE)
                    .setText(formatInstant(hashEntry.getLastModificationDate())));
            // Null or empty hash strings are dropped. Each remaining type that has a case below
            // becomes an element named after it; a type without a case maps to null, and the
            // following filter removes it.
            final Set<Element> hashes = hashEntry.getHashes().entrySet().stream()
                    .filter(e -> !Strings.isNullOrEmpty(e.getValue()))
                    .map(e -> {
                        switch (e.getKey()) {
                            case MD5:
                                return new Element(MD5)
                                        .setText(e.getValue());
                            case SHA1:
                                return new Element(SHA1)
                                        .setText(e.getValue());
                            case XXHASH:
                                return new Element(XXHASH)
                                        .setText(e.getValue());
                            case XXHASH64BE:
                                return new Element(XXHASH64BE)
                                        .setText(e.getValue());
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // An entry with no remaining hash gets an empty null element in place of a hash value.
            if (hashes.isEmpty()) {
                hashElement.addContent(new Element(NULL_HASH));
            } else {
                // Collected into a set, so the hash child elements have no fixed order.
                hashElement.addContent(hashes);
            }

            hashElement.addContent(new Element(HASH_DATE)
                    .setText(formatInstant(hashEntry.getHashDate())));
            // The reference attribute is written only when the entry sets it, as true or false.
            final Boolean referenceHashList = hashEntry.getReferenceHashList();
            if (referenceHashList != null) {
                hashElement.setAttribute(REFERENCE_HASHLIST, referenceHashList.toString());
            }
            mhlElement.addContent(hashElement);
        }

        return mhlElement;
    }

    /**
     * Deserializes a media hash list from it's JDOM representation.
     * @param source The JDOM root element representing the hash list.
     * @return The deserialized media hash list.
     */
    @SneakyThrows
    public MediaHashList deserialize(Element source) {

        final VersionInfo version = VersionInfo.parse(source.getAttributeValue(VERSION));

        Instant cd = null;
        final Element creationDateElement = source.getChild(CREATION_DATE);
        // creationdate is optional both at list level and per hash entry; when absent, the instant
        // stays null.
        if (creationDateElement != null) {
            cd = parseInstant(creationDateElement.getText());
        }

        final Element creatorInfoElement = source.getChild(CREATOR_INFO);
        // Optional children such as name, source and log come back as null from getChildText when
        // the element is absent.
        final String name = creatorInfoElement.getChildText(NAME);
        final String username = creatorInfoElement.getChildText(USERNAME);
        final String hostname = creatorInfoElement.getChildText(HOSTNAME);
        final String tool = creatorInfoElement.getChildText(TOOL);
        final String source1 = creatorInfoElement.getChildText(SOURCE);
        // Start and finish dates must be present: a missing element gives null text, which
        // OffsetDateTime.parse rejects.
        final Instant startDate = parseInstant(creatorInfoElement.getChildText(START_DATE));
        final Instant finishDate = parseInstant(creatorInfoElement.getChildText(FINISH_DATE));
        final String log = creatorInfoElement.getChildText(LOG);
        final CreatorInfo creatorInfo = new CreatorInfo(
                name,
                username,
                hostname,
                tool,
                source1,
                startDate,
                finishDate,
                log);

        final List<Element> hashChildren = source.getChildren(HASH);
        final List<HashEntry> hash = new ArrayList<>();

        for (Element hashElement : hashChildren) {
            final String file = hashElement.getChildText(FILE);
            final long size = parseLong(hashElement.getChild(SIZE));
            Instant creationDate = null;
            final Element creationDateChild = hashElement.getChild(CREATION_DATE);
            if (creationDateChild != null) {
                creationDate = parseInstant(creationDateChild.getText());
            }
            final Instant lastModificationDate = parseInstant(hashElement.getChildText(LAST_MODIFICATION_DATE));

            // Visits every HashType, looks up the child element of the same name, then keeps only
            // the types that had one. NULL maps to nothing, so a written null element is not read
            // back as a hash; for example, md5 and sha1 children give a two-entry map.
            final Map<HashType, String> hashes = Arrays.stream(HashType.values())
                    .collect((Supplier<HashMap<HashType, String>>) HashMap::new, (map, hashType) -> {
                        String hashValue;
                        switch (hashType) {
                            case MD5:
                                hashValue = hashElement.getChildText(MD5);
                                break;
                            case SHA1:
                                hashValue = hashElement.getChildText(SHA1);
                                break;
                            case XXHASH:
                                hashValue = hashElement.getChildText(XXHASH);
                                break;
                            case XXHASH64:
                                hashValue = hashElement.getChildText(XXHASH64);
                                break;
                            case XXHASH64BE:
                                hashValue = hashElement.getChildText(XXHASH64BE);
                                break;
                            case NULL:
                            default:
                                hashValue = null;
                                break;
                        }
                        map.put(hashType, hashValue);
                    }, HashMap::putAll).entrySet().stream()
                    .filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            final Instant hashDate = parseInstant(hashElement.getChildText(HASH_DATE));

            final Attribute ref = hashElement.getAttribute(REFERENCE_HASHLIST);
            Boolean referenceHashlist = null;
            // The attribute value stays null when absent; a value that is not a boolean aborts the
            // whole read with SerializationException.
            if (ref != null) {
                try {
                    referenceHashlist = ref.getBooleanValue();
                } catch (DataConversionException e) {
                    throw new SerializationException("Failed to parse reference hash list attribute", e);
                }
            }
            HashEntry hashItem = new HashEntry(
                    file,
                    size,
                    creationDate,
                    lastModificationDate,
                    hashes,
                    hashDate,
                    referenceHashlist);
            hash.add(hashItem);
        }

        return new MediaHashList(cd, creatorInfo, hash, version);
    }

    private static String formatInstant(Instant instant) {
        // Converts to UTC and cuts off fractions, so 12:00:05.731 is written as 12:00:05 with a Z
        // offset; sub-second precision is lost on a round trip.
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static Instant parseInstant(String text) {
        // accepts ISO offset date times such as 2016-08-08T17:15:42Z and 2016-08-08T17:15:42+02:00
        return OffsetDateTime.parse(text).toInstant();
    }
}
