package de.lanteno.s3;

import com.google.common.base.Preconditions;

import de.lanteno.io.ChannelFactory;
import de.lanteno.io.ChannelFactoryResolver;
import de.lanteno.readahead.ReadAheadChannel;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * Self-typed builder. The unchecked casts to T are valid only while each subclass binds T to
 * itself.
 */
@SuppressWarnings("unchecked")
abstract class BaseBuilder<T extends BaseBuilder<T>> {
    protected AwsCredentialsProvider credentialsProvider;
    /**
     * Defaults to ChannelFactory::defaultFactory. setFactory rejects null, so this field is never
     * null.
     */
    protected ChannelFactoryResolver factory = ChannelFactory::defaultFactory;
    protected long cacheSize;
    /**
     * Starts at the minimum that setChunkSize allows.
     */
    protected int chunkSize = ReadAheadChannel.DEFAULT_CHUNK_SIZE;

    protected ClientExtension extension;

    /**
     * Goes through the setters, so the null check on the factory and the chunk size minimum are
     * applied again on the target. Settings added here must also be added to the copy.
     */
    protected T copyInto(BaseBuilder<T> target) {
        target.setCredentialsProvider(credentialsProvider);
        target.setFactory(factory);
        target.setCacheSize(cacheSize);
        target.setChunkSize(chunkSize);
        target.setExtension(extension);
        return (T) target;
    }

    /**
     * The CredentialsProvider used by the client. The AwsCredentialsProvider is responsible for providing the credentials used by the SDK for
     * authentication.
     * <p>
     * If not specified, or if the specified credentials provider is null, a default credential provider is used. For more details, please
     * see the documentation on {@link software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider}.
     *
     * @param credentialsProvider an instance of {@link AwsCredentialsProvider} to be used by the SDK for authentication.
     */
    public T setCredentialsProvider(AwsCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
        return (T) this;
    }

    public AwsCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public T setFactory(ChannelFactoryResolver factory) {
        // A null factory throws NullPointerException instead of being stored.
        Preconditions.checkNotNull(factory);
        this.factory = factory;
        return (T) this;
    }

    public ChannelFactoryResolver getFactory() {
        return factory;
    }

    public T setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
        return (T) this;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public T setChunkSize(int chunkSize) {
        // The chunk size can only be raised. Any value below DEFAULT_CHUNK_SIZE throws
        // IllegalArgumentException.
        Preconditions.checkArgument(chunkSize >= ReadAheadChannel.DEFAULT_CHUNK_SIZE,
            "Minimum cache chunk size is [%s], requested was [%s]", ReadAheadChannel.DEFAULT_CHUNK_SIZE, chunkSize);
        this.chunkSize = chunkSize;
        return (T) this;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public T setExtension(ClientExtension extension) {
        this.extension = extension;
        return (T) this;
    }

    public ClientExtension getExtension() {
        return extension;
    }
}
