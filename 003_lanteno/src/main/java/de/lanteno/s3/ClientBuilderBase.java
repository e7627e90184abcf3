/*
 * Holds channel and caching settings shared by S3 builders. The self-typed parameter T lets each
 * setter return the concrete subclass for chaining. copyInto transfers every field through the
 * setters, so a copy gets the same validation: a null channel wrapper or a chunk size below
 * ReadAheadChannel.MIN_CHUNK_SIZE is rejected there as well.
 */
package de.lanteno.s3;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelDecorator;
import de.lanteno.g.cache.ReadAheadChannel;
import de.lanteno.content.cache.ReadAheadPolicy;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public abstract class ClientBuilderBase<T extends ClientBuilderBase<T>> {

    protected AwsCredentialsProvider credentialsProvider;
    /**
     * Starts as ChannelDecorator.defaultFilter; setChannelWrapper rejects null with a
     * NullPointerException.
     */
    protected ChannelDecorator.Factory channelWrapper = ChannelDecorator::defaultFilter;
    protected long capacity;
    /**
     * Starts at the lowest value setChunkSize accepts, so an unset builder still passes that check
     * when it is copied.
     */
    protected int chunkSize = ReadAheadChannel.MIN_CHUNK_SIZE;
    protected boolean enabled = false;
    protected ReadAheadPolicy cache;
    protected TransferLimits transform;

    ClientBuilderBase() {
    }

    /**
     * Writes this builder's fields into the given builder and returns it;
     * S3ClientCache.Builder.copy passes a fresh builder and keeps chaining on the result.
     */
    protected T copyInto(ClientBuilderBase<T> builder) {
        return builder.setCredentialsProvider(this.credentialsProvider)
                .setChannelWrapper(this.channelWrapper)
                .setCapacity(this.capacity)
                .setChunkSize(this.chunkSize)
                .setEnabled(this.enabled)
                .setCache(this.cache)
                .setTransform(this.transform);
    }

    public T setCredentialsProvider(AwsCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
        // The unchecked cast holds only when a subclass names itself as T, as
        // S3ClientCache.Builder does.
        return (T) this;
    }

    public AwsCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public T setChannelWrapper(ChannelDecorator.Factory channelWrapper) {
        Preconditions.checkNotNull(channelWrapper);
        this.channelWrapper = channelWrapper;
        return (T) this;
    }

    public ChannelDecorator.Factory getChannelWrapper() {
        return channelWrapper;
    }

    public T setCapacity(long capacity) {
        this.capacity = capacity;
        return (T) this;
    }

    public long getCapacity() {
        return capacity;
    }

    public T setChunkSize(int chunkSize) {
        // A request below MIN_CHUNK_SIZE throws IllegalArgumentException with both values in the
        // message and leaves the old chunk size in place.
        Preconditions.checkArgument(chunkSize >= ReadAheadChannel.MIN_CHUNK_SIZE, "Minimum cache chunk size is [%s], requested was [%s]",
                ReadAheadChannel.MIN_CHUNK_SIZE, chunkSize);
        this.chunkSize = chunkSize;
        return (T) this;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public T setEnabled(boolean enabled) {
        this.enabled = enabled;
        return (T) this;
    }

    public T setCache(ReadAheadPolicy cache) {
        this.cache = cache;
        return (T) this;
    }

    public ReadAheadPolicy getCache() {
        return cache;
    }

    public T setTransform(TransferLimits transform) {
        this.transform = transform;
        return (T) this;
    }

    public TransferLimits getTransform() {
        return transform;
    }
}
