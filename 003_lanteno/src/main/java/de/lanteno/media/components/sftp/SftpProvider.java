/*
 * Registers SFTP as an upload protocol for the "sftp" URI scheme. Each createFactory call yields a
 * new task factory. Each getSerializer call yields a new XML endpoint serializer that is handed
 * the password cipher given at construction.
 */
package de.lanteno.media.components.sftp;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.upload.EndpointSerializer;
import de.lanteno.media.components.upload.PasswordCipher;
import de.lanteno.media.components.upload.Protocol;
import de.lanteno.media.components.upload.ProtocolFactory;
import de.lanteno.media.components.upload.XmlEndpointSerializer;

import jakarta.annotation.Nonnull;

import java.util.Map;

public class SftpProvider implements Protocol {

    private PasswordCipher context;

    public SftpProvider(PasswordCipher context) {
        this.context = context;
    }

    @Override
    public ProtocolFactory createFactory(@Nonnull Map<String, Object> config) {
        // Only null is rejected; the factory is built without reading the config contents.
        Preconditions.checkNotNull(config, "config must not be null");
        return new SftpTaskFactory(this);
    }

    @Override
    public String getId() {
        return "SFTP";
    }

    @Override
    public String getDisplayName() {
        return "ftp";
    }

    @Override
    public String[] getSupportedSchemes() {
        return new String[] { "sftp" };
    }

    @Override
    public EndpointSerializer getSerializer() {
        // A new serializer is built on every call, and all of them share the one cipher passed to
        // the constructor.
        return new XmlEndpointSerializer(this, context);
    }
}
