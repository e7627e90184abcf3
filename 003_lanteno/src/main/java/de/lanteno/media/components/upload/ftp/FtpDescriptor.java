/*
 * Describes the FTP protocol by its id, display name and single ftp scheme. It creates a new
 * FtpConnector for each factory request. Its XML serializer receives the password cipher given at
 * construction.
 */
package de.lanteno.media.components.upload.ftp;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.upload.EndpointSerializer;
import de.lanteno.media.components.upload.PasswordCipher;
import de.lanteno.media.components.upload.Protocol;
import de.lanteno.media.components.upload.ProtocolFactory;
import de.lanteno.media.components.upload.XmlEndpointSerializer;

import jakarta.annotation.Nonnull;

import java.util.Map;

/**
 * Descriptor for FTP endpoints.
 *
 */
public class FtpDescriptor implements Protocol {
    
    private PasswordCipher registry;
    
    /**
     * Constructs an instance whose serializer uses the given 
     * password cipher.
     * 
     * @param registry the password cipher
     */
    public FtpDescriptor(PasswordCipher registry) {
        this.registry = registry;
        // default system type for the FTP client's listing parser
        System.setProperty("org.apache.commons.net.ftp.systemType.default", "UNIX");
    }
    
    @Override
    public ProtocolFactory createFactory(@Nonnull Map<String, Object> configuration) {
    	Preconditions.checkNotNull(configuration, "config must not be null");
    	return new FtpConnector(this);
    }
    
    @Override
    public String getId() {
        return "FTP";
    }
    
    @Override
    public String getDisplayName() {
        return "ftp";
    }
    
    @Override
    public String[] getSupportedSchemes() {
        return new String[] { "ftp" };
    }
    
    @Override
    public EndpointSerializer getSerializer() {
        // A new serializer is built on every call, and each one shares this descriptor and cipher.
        return new XmlEndpointSerializer(this, registry);
    }
    
}
