/*
 * Round-trips an FTP endpoint with a password through its protocol's serializer. The XML text must
 * not contain the password in clear, yet the parsed result must give it back. A Container2 binds
 * the storage options, AppStorage, the config loader and WincryptEncryptionService as
 * PasswordCipher. The FTP plugin gets its cipher from that container. Each test points
 * MetadataServices at its temp directory first, and clears it afterwards.
 */
package de.lanteno.media.components.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.StorageOptions;
import de.lanteno.inject.Container2;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.ftp2.FtpPlugin;
import de.lanteno.media.components.metadata.MetadataServices;
import de.lanteno.mediatool.services.WincryptEncryptionService;

import java.io.StringReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An FTP endpoint is written and read back through its protocol's XmlEndpointSerializer, as
 * EndpointRegistry saves and loads endpoints.xml, with the password cipher ServiceModule binds off
 * macOS (WincryptEncryptionService): the file holds the password protected, and it reads back.
 */
class XmlEndpointSerializerTest {

    @AfterEach
    void clearStorage() {
        // MetadataServices holds its storage location in static state, so clearing it keeps this
        // test's temp directory from leaking into later tests.
        MetadataServices.clear();
    }

    @Test
    void passwordIsKeptProtectedAndReadBack(@TempDir Path dir) throws Exception {
        // The storage location is set before the container is built or asked for any instance.
        MetadataServices.storageIn(dir);
        // the storage, settings and password cipher as ServiceModule binds them off macOS
        Container2 container = new Container2().addModule(b -> {
            b.bind(StorageOptions.class, () -> new StorageOptions(false)).index();
            b.bind(AppStorage.class).singleton();
            b.bind(CustomConfigLoader.class).singleton();
            b.bind(PasswordCipher.class, WincryptEncryptionService.class).index();
        });
        // Taking the cipher from the container gives the plugin the same PasswordCipher binding
        // the module registered.
        Protocol ftp = new FtpPlugin(container.getInstance(PasswordCipher.class));

        Map<String, Object> options = new HashMap<>();
        options.put("label", "Local FTP");
        options.put("username", "deliver");
        options.put("password", "s3cret!");
        // The password travels as an ordinary option value, next to the label and username.
        Endpoint endpoint = EndpointBuilder.forProtocol(ftp).withOptions(options).withUri(URI.create("ftp://127.0.0.1:2121")).build();

        Element root = new Element("endpoints");
        // The serialized endpoint is wrapped in an "endpoints" root, so the read below can find it
        // again as the "endpoint" child.
        root.addContent(ftp.getSerializer().serialize(endpoint));
        String file = new XMLOutputter(Format.getPrettyFormat()).outputString(root);
        // The check runs on the whole pretty-printed text, and the text is the failure message, so
        // a failing run shows what was written.
        assertFalse(file.contains("s3cret!"), file);

        // Parsing the printed string, rather than reusing the Element, proves that the written
        // text alone holds enough to restore the endpoint.
        Element read = new SAXBuilder().build(new StringReader(file)).getRootElement().getChild("endpoint");
        Endpoint loaded = ftp.getSerializer().deserialize(read);
        // Getting the original password back shows that the protected form can be decrypted by the
        // same cipher.
        assertEquals("s3cret!", loaded.getOptions().get("password"));
        assertEquals("deliver", loaded.getOptions().get("username"));
    }
}
