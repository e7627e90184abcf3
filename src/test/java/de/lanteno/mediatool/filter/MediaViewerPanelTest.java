/*
 * Builds MediaViewerPanel for a still image and checks the text shown beside its Last Modified
 * label. A Container2 with the program's ServiceModule supplies a minimal SwingApplication. A
 * MetadataServices rooted in the temporary directory supplies the bus, cache, store and config.
 * The still is a small file with a fixed modification time, reached through a ViewItem whose
 * getDetails returns it. The panel is created on the event thread under DarkLookAndFeel, and the
 * texts of its labels are gathered from technicalContent. After each test, restore clears
 * MetadataServices and puts the earlier look and feel back.
 */
package de.lanteno.mediatool.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.base.Version;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.inject.Container2;
import de.lanteno.media.components.index.DocumentMapper;
import de.lanteno.media.components.index.EntryType;
import de.lanteno.media.components.index.MetadataField;
import de.lanteno.media.components.index.MountPathProvider;
import de.lanteno.media.components.metadata.MetadataServices;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.ServiceModule;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing2.SwingApplication;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.base.Suppliers;

/**
 * A still's detail view (the panel the browser's detail view builds for an image) shows the file's
 * modification time as its Last Modified field.
 */
class MediaViewerPanelTest {

    /**
     * By default JUnit makes a new instance for each test method, so this holds the look and feel
     * in effect before the test changes it.
     */
    private final LookAndFeel previous = UIManager.getLookAndFeel();

    @AfterEach
    void restore() throws Exception {
        // Runs even when the test fails, so the look and feel set in the test does not reach later
        // tests.
        MetadataServices.clear();
        UIManager.setLookAndFeel(previous);
    }

    @Test
    void stillShowsItsModificationTimeAsLastModified(@TempDir Path dir) throws Exception {
        MetadataServices services = new MetadataServices(dir);
        // the application the panel's buttons take their actions from, with the program's bindings
        Container2 container = new Container2();
        container.addModule(new ServiceModule(false));
        // App is bound as the SwingApplication singleton, and Container2 is bound to this very
        // container, so anything that asks for the container gets the one holding these bindings.
        container.addModule(b -> {
            b.bind(SwingApplication.class, App.class).asSingleton();
            b.bind(Container2.class, Suppliers.ofInstance(container)).asSingleton();
        });
        SwingApplication app = container.getInstance(SwingApplication.class);

        // Four bytes are written, matching the fileSize of 4 in the document below.
        Path jpeg = Files.write(dir.resolve("still.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Instant modified = Instant.parse("2020-01-02T03:04:05Z");
        // A fixed instant gives a known value to format for the expected text.
        Files.setLastModifiedTime(jpeg, FileTime.from(modified));
        // the still as the volume service hands out a file (getItemForFile), with its metadata providers
        RegularFile still = FileUtils.toItem(jpeg.toFile());
        still.getFileSystem().addMetaDataProvider(new MountPathProvider(services.roots));
        still.getFileSystem().addMetaDataProvider(services.cache.getMetaDataProvider());
        SolrDocument doc = new SolrDocument();
        doc.setField(MetadataField.entryType.getFieldName(), EntryType.ITEM.name());
        doc.setField(MetadataField.name.getFieldName(), "still.jpg");
        doc.setField(MetadataField.fileSize.getFieldName(), 4L);
        // getDetails is overridden so the panel reads the written file, with the providers added
        // above, instead of a file found from the document.
        ViewItem item = new ViewItem(DocumentMapper.toItem(doc), null) {
            @Override
            public RegularFile getDetails() {
                return still;
            }
        };

        UIManager.setLookAndFeel(new DarkLookAndFeel());
        List<String> fields = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // Results are gathered into lists because the lambda cannot assign locals. They are
        // asserted only after invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            MediaViewerPanel panel = new MediaViewerPanel(app, null, null, null, null, services.bus, services.cache,
                services.store, services.config, null, null, null, null, item);
            collect(panel.technicalContent, fields);
            // The expected text comes from the panel's own dateFormatter, so the check does not
            // depend on the locale or time zone the formatter uses.
            shown.add(panel.dateFormatter.format(modified));
        });
        String label = Resources.getText("ImageMetaDataPanel.Labels.LastModifiedTimestamp");
        // The label is found by prefix, in case the shown text adds to the resource text. Its
        // value is taken as the next gathered label, which relies on the depth-first order of
        // collect.
        int row = fields.indexOf(fields.stream().filter(f -> f.startsWith(label)).findFirst().orElseThrow());
        assertEquals(shown.get(0), fields.get(row + 1));
    }

    /**
     * App gives the application name and leaves the rest empty or null; the panel only needs an
     * instance to take its actions from.
     */
    public static class App extends SwingApplication {
        public String getAppName() { return "MediaTool"; }
        public Version createWindow() { return null; }
        public String getAppVersion() { return null; }
        protected void initialize() { }
        protected void onStart() { }
    }

    /**
     * Walks the tree depth-first in component order. JLabel is itself a Container, so it is tested
     * first and its text is taken without walking into it.
     */
    private static void collect(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof Container) {
                collect((Container) child, texts);
            }
        }
    }
}
