/*
 * Looks up a file named kyno.jwe in a .Jellyfish folder at the root of the registry's mount points
 * that are LocalFileItem instances of the JELLYFISH provider type, and returns its contents as
 * trimmed UTF-8 text. The stream stops at the first mount point where that path is a regular file,
 * so later mount points are never tried, even if reading the chosen one fails. A missing file and
 * a read error both end as an empty Optional.
 */
package de.lanteno.media.components.jwe;

import de.lanteno.content.ByteSinks;
import de.lanteno.content.ByteSources;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.LocalFileItem;
import de.lanteno.media.components.index.ProviderType;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JweReader {
    private static final Logger logger = LoggerFactory.getLogger(JweReader.class);
    private static final String JWE_FILE_NAME = "kyno.jwe";

    private final AbstractVolumeRegistry store;

    @Inject
    public JweReader(final AbstractVolumeRegistry store) {
        super();
        this.store = store;
    }

    public Optional<String> readJwe() {
        return store.getMountPoints().stream()
                .filter(mountPoint -> mountPoint instanceof LocalFileItem item && item.getProviderType() == ProviderType.JELLYFISH)
                .map(mountPoint -> mountPoint.getLocation().getRoot().resolveFile(".Jellyfish", JWE_FILE_NAME))
                .filter(RegularFile::isFile)
                .findFirst()
                .map(file -> {
                    logger.debug("Reading JWE from {}", file.getPath());
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // The whole file is buffered in memory. The entry must be on a file volume.
                        CopyBuilder.from(ByteSources.fromFile(FileHelper.resourceToFile(file)))
                                .to(ByteSinks.fromStream(baos))
                                .build()
                                .execute();
                    } catch (final IOException e) {
                        logger.warn("Error reading JWE from {}, treating as n on-existent", file.getPath(), e);
                        // Returning null from Optional.map yields an empty Optional, so callers
                        // cannot tell a read error from an absent file.
                        return null;
                    }
                    // Trimming strips surrounding whitespace such as a final newline, so the
                    // logged length counts only what remains.
                    final String jwe = baos.toString(StandardCharsets.UTF_8).trim();
                    logger.debug("Read JWE ({} characters)", jwe.length());
                    return jwe;
                });
    }
}
