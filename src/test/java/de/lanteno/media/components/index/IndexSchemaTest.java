package de.lanteno.media.components.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.content.FsPath;
import de.lanteno.solr.EmbeddedSolrContainer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
        EmbeddedSolrContainer solr = new EmbeddedSolrContainer();
        try {
            SolrClient client = startIndex(solr, dir);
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

    /**
     * A folder's children carry its path, with the leading "/", as the volume service stores it
     * (the volume root carries ""): the navigator's path query finds the children of the root and
     * of a folder below it, and not the root itself.
     */
    @Test
    void folderChildrenFoundByPathAsStored(@TempDir Path dir) throws Exception {
        EmbeddedSolrContainer solr = new EmbeddedSolrContainer();
        try {
            SolrClient client = startIndex(solr, dir);
            String[][] entries = {{"", ""}, {"/", "tmp"}, {"/tmp", "media"}};
            for (String[] e : entries) {
                SolrInputDocument doc = new SolrInputDocument();
                doc.setField(MetadataField.ID.getFieldName(), "volume:" + e[0] + "/" + e[1]);
                doc.setField(MetadataField.volumeID.getFieldName(), "volume");
                doc.setField(MetadataField.volumeRelativePath.getFieldName(), e[0]);
                doc.setField(MetadataField.name.getFieldName(), e[1]);
                client.add(doc);
            }
            client.commit();

            assertEquals(List.of("tmp"), names(client, Queries.inFolderTree("volume", FsPath.ROOT, false)));
            assertEquals(List.of("media"), names(client, Queries.inFolderTree("volume", FsPath.of("/tmp"), false)));
        } finally {
            solr.dispose();
        }
    }

    private static List<Object> names(SolrClient client, Criterion criterion) throws Exception {
        return client.query(new SolrQuery(criterion.toQuery())).getResults().stream()
                .map(d -> d.getFieldValue(MetadataField.name.getFieldName())).toList();
    }

    /** The index as the volume service starts it: the bundled Solr home with its main core. */
    private SolrClient startIndex(EmbeddedSolrContainer solr, Path dir) throws Exception {
        Path home = dir.resolve("solr");
        for (String resource : new String[] {"solr.xml", "main/conf/schema.xml", "main/conf/solrconfig.xml"}) {
            Files.createDirectories(home.resolve(resource).getParent());
            try (InputStream in = getClass().getResourceAsStream("/de/lanteno/media/components/mm/solr/" + resource)) {
                Files.copy(in, home.resolve(resource));
            }
        }
        solr.initialize(home.resolve("solr.xml").toFile());
        solr.createCore(VolumeProviderService.MAIN_CORE_NAME, home.resolve("main").toFile(), dir.resolve("data").toFile());
        return solr.newClient(VolumeProviderService.MAIN_CORE_NAME);
    }
}
