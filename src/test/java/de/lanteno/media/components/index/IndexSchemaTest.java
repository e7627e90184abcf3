package de.lanteno.media.components.index;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.solr.EmbeddedSolrContainer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index as the volume service starts it (the bundled Solr home and main core): a volume root's
 * flags, indexed as booleans as the volume service writes them, read back through the program's
 * document mapper. The navigator shows a volume as connected, and opens it, from these flags.
 */
class IndexSchemaTest {

    @Test
    void volumeRootFlagsReadBackAsIndexed(@TempDir Path dir) throws Exception {
        Path home = dir.resolve("solr");
        for (String resource : new String[] {"solr.xml", "main/conf/schema.xml", "main/conf/solrconfig.xml"}) {
            Files.createDirectories(home.resolve(resource).getParent());
            try (InputStream in = getClass().getResourceAsStream("/de/lanteno/media/components/mm/solr/" + resource)) {
                Files.copy(in, home.resolve(resource));
            }
        }
        EmbeddedSolrContainer solr = new EmbeddedSolrContainer();
        solr.initialize(home.resolve("solr.xml").toFile());
        try {
            solr.createCore(VolumeProviderService.MAIN_CORE_NAME, home.resolve("main").toFile(), dir.resolve("data").toFile());
            SolrClient client = solr.newClient(VolumeProviderService.MAIN_CORE_NAME);
            SolrInputDocument root = new SolrInputDocument();
            root.setField(MetadataField.ID.getFieldName(), "volume:/");
            root.setField(MetadataField.entryType.getFieldName(), EntryType.FOLDER.name());
            root.setField(MetadataField.volumeConnected.getFieldName(), true);
            root.setField(MetadataField.userHome.getFieldName(), true);
            root.setField(MetadataField.volumeReadOnly.getFieldName(), false);
            client.add(root);
            client.commit();

            FolderIndexEntry entry = DocumentMapper.toContainer(client.query(new SolrQuery("*:*")).getResults().get(0));

            assertTrue(entry.isVolumeConnected());
            assertTrue(entry.isUserHome());
            assertFalse(entry.isVolumeReadOnly());
        } finally {
            solr.dispose();
        }
    }
}
