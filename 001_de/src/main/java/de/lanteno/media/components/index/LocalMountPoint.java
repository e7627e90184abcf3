/*
 * Mount point backed by a local directory. It opens the directory as a Volume, reports
 * availability by whether the path exists, and keeps one setting in an XML file under .lpstore in
 * the mount root. loadSettings sets enabledFlag from whether a
 * suppress-descriptive-metadata-storage element is present, and saveSettings writes the flag back.
 * Both methods pass every failure on unchecked through rethrow.
 */
package de.lanteno.media.components.index;

import static de.lanteno.content.WriteOption.ATOMIC;
import static de.lanteno.content.WriteOption.OVERWRITE;
import static de.lanteno.file.FileUtils.toContent;
import static de.lanteno.xml.XmlDocuments.parseFile;
import static de.lanteno.xml.XmlDocuments.writeFile;

import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.mm.osx.MacFile;
import de.lanteno.process.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;

public class LocalMountPoint extends MountPoint {

    protected LocalMountPoint(String path, String name, String keyPart, String ID, String displayName, boolean internalRoot, boolean networkRoot, boolean readOnly, boolean removableRoot, boolean userHome, boolean connected) {
        super(path, name, keyPart, ID, displayName, internalRoot, networkRoot, readOnly, removableRoot, userHome, connected);
    }

    @Override
    protected Volume createLocation() {
        try {
            // Canonicalizing first resolves relative parts and symbolic links, so the volume's
            // root is the real directory.
            File root = new File(path).getCanonicalFile();
            if (Platform.isMac()) {
                // Mac wraps the root with MacFile; every other platform gets a FileVolume with the
                // same display name and read-only flag.
                return MacFile.createNamedWithFlag(root, displayName, readOnly);
            }
            return FileVolume.open(root, displayName, readOnly);
        } catch (Throwable t) {
            // Checked exceptions, such as an IOException from getCanonicalFile, leave unchanged
            // and unwrapped.
            throw rethrow(t);
        }
    }

    @Override
    public boolean isAvailable() {
        // Only tests that the path exists; it does not check that the path is a directory or that
        // it is readable.
        return Files.exists(Paths.get(path));
    }

    public void loadSettings() {
        try {
            EnabledFlag mountPointSettings = new EnabledFlag();

            File store = new File(path, ".lpstore");
            // A missing store folder or settings file is not an error: the method returns and
            // enabledFlag keeps its current value.
            if (!store.exists()) {
                return;
            }

            if (!store.canRead()) {
                throw new IOException(store.getAbsolutePath() + " not readable, cannot read mount point settings");
            }

            File xmlFile = new File(store, "lpSettings.xml");
            if (!xmlFile.exists()) {
                return;
            }

            if (!xmlFile.canRead()) {
                throw new IOException(xmlFile.getAbsolutePath() + " not readable, cannot read mount point settings");
            }

            Document doc;
            try {
                doc = parseFile(toContent(xmlFile), "UTF-8", false);
                // The flag is enabled unless the root element has a
                // suppress-descriptive-metadata-storage child; any other content in the file is
                // ignored.
                mountPointSettings.setEnabled(doc.getRootElement().getChild("suppress-descriptive-metadata-storage") == null);
                // Assigned only after a successful parse, so a broken file leaves the previous
                // flag in place.
                enabledFlag = mountPointSettings;
            } catch (Exception e) {
                // Parse failures become an IOException with the cause attached, and the outer
                // catch then rethrows that IOException as it is.
                throw new IOException("Error parsing settings file", e);
            }

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void saveSettings() {
        try {
            File store = new File(path, ".lpstore");

            if (!store.exists()) {
                // mkdirs also creates missing parent folders; a false return ends in an
                // IOException.
                if (!store.mkdirs()) {
                    throw new IOException("could not create " + store.getAbsolutePath());
                }
            }

            if (!Files.isWritable(store.toPath())) {
                throw new IOException(store.getAbsolutePath() + " not writable, cannot write mount point settigs");
            }

            File xmlFile = new File(store, "lpSettings.xml");

            Element root = new Element("mount-point-settings");
            // enabledFlag must be non-null here. A disabled flag adds the suppress element, while
            // an enabled one writes an empty root element.
            if (!enabledFlag.isEnabled()) {
                root.addContent(new Element("suppress-descriptive-metadata-storage"));
            }
            // Written as pretty-printed UTF-8 XML, with the OVERWRITE and ATOMIC write options.
            writeFile(new Document(root), toContent(xmlFile), "UTF-8", Format.getPrettyFormat(), OVERWRITE, ATOMIC);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the compiler does not track the checked type. The
        // RuntimeException return type only lets callers write throw rethrow(t); no value is ever
        // returned.
        throw (T) thrown;
    }
}
