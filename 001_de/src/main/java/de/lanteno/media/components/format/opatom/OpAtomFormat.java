/*
 * Detects folders of OP-Atom MXF essence and supplies the parser and serializer used for them.
 * matchesLayout inspects one MXF file's container metadata, while createHandler and getSerializer
 * hand out new OpAtomShotInfoParser and OpAtomEssenceFactory objects bound to this format. The
 * singleton is created and registered under "OP_ATOM" on the first getInstance call.
 */
package de.lanteno.media.components.format.opatom;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.Serializer;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpAtomFormat extends MediaFormat {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpAtomFormat.class);

    public static final String MXF_TYPE ="MXF";

    /**
     * The only container type passed to the MediaFormat constructor.
     */
    private static final List<String> SUPPORTED_TYPES = Lists.newArrayList(MXF_TYPE);

    /**
     * Matched as a plain string prefix of the container's operational pattern label.
     */
    private static final String OP_ATOM_PREFIX = "060e2b34.04010102.0d010201.";

    /**
     * Set on the first getInstance call. Later calls return the same object without registering
     * again.
     */
    private static OpAtomFormat instance = null;

    protected OpAtomFormat() { super("OP_ATOM", SUPPORTED_TYPES); }

    public static MediaFormat getInstance() {
        if (instance == null) {
            instance = new OpAtomFormat();
            register("OP_ATOM", instance, 1);
        }
        return instance;
    }

    @Override
    public MediaHandler createHandler(Folder root) {
        // Each call gives a new handler that has not yet parsed the folder.
        return new OpAtomShotInfoParser(root, this);
    }

    @Override
    protected boolean matchesLayout(Folder folder) {
        // only the first MXF file of the folder is inspected
        try (Listing files = folder.filterFiles(entry -> entry != null && "MXF".equalsIgnoreCase(FileUtils.getExtension(entry.getName())))) {
            // A folder with no MXF file has no first entry and falls through to false.
            Optional<RegularFile> first = files.first();
            if (first.isPresent()) {
                // adaptTo and the metadata getters may throw. Any exception is caught below,
                // logged, and treated as no match.
                MediaContainer mc = first.get().adaptTo(MediaContainer.class);
                String mpid = mc.getMaterialPackageId();
                String operationalPatternLabel = mc.getOperationalPatternLabel();
                // Both the operational pattern prefix and a non-null material package ID are required, since parsing groups
                // files by material package ID.
                if (operationalPatternLabel != null && operationalPatternLabel.startsWith(OP_ATOM_PREFIX) && mpid != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to perform OP Atom container detection", e);
        }
        return false;
    }

    @Override
    public Serializer getSerializer() {
        // A new factory is created per call, each referring to this format.
        return new OpAtomEssenceFactory(this);
    }

}
