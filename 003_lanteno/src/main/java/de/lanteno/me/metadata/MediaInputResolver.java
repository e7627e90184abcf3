/*
 * Turns one location string from a request into a file-system node the media engine can read,
 * accepting local file URIs and remote S3 object URIs. Local inputs go through InputResolver first
 * and fall back to the index control. Remote inputs get a new S3 volume built from the URI, the
 * request's S3 settings and resolved credentials; the volume is registered with the mount point
 * registry before the object is looked up on its root. When replay directories are configured, the
 * constructor and each S3 volume wrap opened channels in recording channels that write numbered
 * JSON files. The list overloads demand exactly one element and delegate to the single-location
 * forms.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.TextUtils;
import de.lanteno.content.ChannelDecorator;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Sinks;
import de.lanteno.file.FileVolume;
import de.lanteno.g.cache.PositionedChannel;
import de.lanteno.g.cache.ReadAheadChannel;
import de.lanteno.content.cache.ReadAheadPolicy;
import de.lanteno.jni.STDLib;
import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.InputItemNotFoundException;
import de.lanteno.me.exception.UnsupportedFeatureException;
import de.lanteno.me.resource.FolderMediaContainerInput;
import de.lanteno.me.resource.KeyFrameExtractionRequest;
import de.lanteno.me.resource.MetaDataExtractionInput;
import de.lanteno.me.resource.ThumbnailInput;
import de.lanteno.me.resource.TranscodingInput;
import de.lanteno.me.util.LocationParser;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.VolumeMedia;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.recording.RecordingChannel;
import de.lanteno.recording.RecordingSeekableChannel;
import de.lanteno.s3.S3ClientCache;
import de.lanteno.s3.S3UriParser;
import de.lanteno.s3.S3Volume;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.Channel;
import java.nio.channels.SeekableByteChannel;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.regions.Region;

public class MediaInputResolver {

    private final static Logger log = LoggerFactory.getLogger(MediaInputResolver.class);

    /**
     * Receives every S3 media built by getS3Item, before the object is resolved on it.
     */
    private final MountPointRegistry mediaSystem;
    /**
     * Maps a local file or folder to a node when InputResolver returns null.
     */
    private final IndexControl localResources;
    /**
     * Hands out the S3ClientCache for an endpoint, region and path-style flag; used only in
     * createS3Media.
     */
    private final ContentProviderCache s3ClientFactory;
    private final MediaEngineProperties properties;
    /**
     * Builds the credentials provider for an S3 volume from endpoint, region, path style, bucket,
     * key and the credentials chosen by resolveCredentials.
     */
    private final CredentialsCache credentialsProviderFactory;

    @Inject
    public MediaInputResolver(MountPointRegistry mediaSystem,
            IndexControl localResources,
            ContentProviderCache s3ClientFactory,
                              CredentialsCache credentialsProviderFactory,
            MediaEngineProperties properties) {
        this.mediaSystem = mediaSystem;
        this.localResources = localResources;
        this.s3ClientFactory = s3ClientFactory;
        this.properties = properties;
        this.credentialsProviderFactory = credentialsProviderFactory;
        // The decorator is installed through a static FileVolume method, so it is not tied to this
        // resolver instance; without a replay directory nothing is installed.
        if (properties.getFileVolumeReplayDir() != null) {
            FileVolume.setStreamFactory(path -> new ChannelDecorator() {

                // There is one counter per decorator, and the factory creates a decorator per
                // path, so channels opened for one path write 00000.json, 00001.json and so on.
                final AtomicInteger counter = new AtomicInteger();

                @Override
                public Channel apply(Channel channel) {
                    // Runs for every channel; mkdirs simply returns false when the directory
                    // already exists.
                    properties.getFileVolumeReplayDir().mkdirs();
                    // Named after the file and used as the directory that holds the numbered JSON
                    // files.
                    File replayFile = new File(properties.getFileVolumeReplayDir(),
                            path.getFileName());
                    OutputSink sink;
                    try {
                        sink = Sinks.fromFile(new File(replayFile,
                                "%05d".formatted(counter.getAndIncrement()) + ".json"));
                    } catch (IOException e) {
                        // A sink that cannot be created only disables recording; the caller still
                        // gets the plain channel.
                        return channel;
                    }
                    // The cast requires file volume channels to be seekable; any other channel
                    // type raises ClassCastException.
                    return new RecordingSeekableChannel((SeekableByteChannel) channel, sink);
                }
            });
        }
    }

    @Nonnull
    public Optional<String> resolveLocation(@Nullable String uri) {
        return parseUri(uri).map(URI::toString);
    }

    @Nonnull
    public Optional<String> resolveLocation(@Nullable List<String> uris) {
        // A null list counts as no location, but a non-null list must hold exactly one entry, so
        // an empty list throws too.
        if(uris != null && uris.size() != 1) {
            throw new IllegalInputSettingException("Only one location expected");
        }
        return resolveLocation(uris != null ? uris.getFirst() : null);
    }

    @Nonnull
    public Optional<URI> parseUri(@Nullable String uri) {
        return LocationParser.parse(uri);
    }

    @Nonnull
    public Optional<URI> parseUri(@Nullable List<String> uris) {
        if(uris != null && uris.size() != 1) {
            throw new IllegalInputSettingException("Only one location expected");
        }
        return parseUri(uris != null ? uris.getFirst() : null);
    }

    /**
     * Fails with IllegalInputSettingException when no URI can be parsed, with
     * UnsupportedFeatureException for a non-remote scheme other than file, and with
     * InputItemNotFoundException when the local path is missing or the index cannot map it.
     */
    public FsNode resolveInput(String uriInput, FolderMediaContainerInput input) {
        URI uri = parseUri(uriInput).orElse(null);
        if (uri == null) throw new IllegalInputSettingException("Input URI is required");

        // The remote check comes before the scheme check, so S3 URIs never reach the file-only
        // rule below.
        if (LocationParser.isRemote(uri)) {
            return getS3Item(uri, input);
        } else {
            String scheme = uri.getScheme();
            if (!"file".equals(scheme)) {
                throw new UnsupportedFeatureException("API supports only file-URIs or AWS URIs in " +
                        "this version");
            }

            // File(URI) needs an absolute, hierarchical file URI without authority, query or
            // fragment, and throws IllegalArgumentException otherwise.
            File inputDir = new File(uri);
            if (!inputDir.exists()) {
                throw new InputItemNotFoundException(uri,
                        MessageFormat.format("Input file ''{0}'' does not exist", uri));
            }

            // InputResolver may return null; the index is then asked for a folder or a file,
            // depending on what the path is on disk.
            FsNode item = InputResolver.resolveInput(inputDir, input, localResources);
            if (item == null) {
                try {
                    item = inputDir.isDirectory() ? localResources.getFolderForFile(inputDir) :
                            localResources.getItemForFile(inputDir);
                } catch (ResourceException e) {
                    throw new InputItemNotFoundException(uri, e,
                            MessageFormat.format("Unable to obtain input resource from ''{0}'': {1}",
                                    uri, e.getMessage()));
                }
            }

            return item;

        }
    }

    public FsNode resolveInput(List<String> inputs, FolderMediaContainerInput input) {
        // Exactly one entry is required, so both an empty list and a longer one are rejected.
        if(inputs.size() != 1) {
            throw new IllegalInputSettingException("Only one location expected");
        }
        return resolveInput(inputs.getFirst(), input);
    }

    /**
     * Builds one S3 volume for the bucket in the URI from the request's path style, endpoint and
     * region, the resolved credentials, a read-ahead policy chosen by the kind of input, and a
     * channel wrapper chain. getS3Item repeats the same S3UriParser call with the same flag, so
     * both must agree on bucket and key.
     */
    private VolumeMedia createS3Media(final URI uri, final FolderMediaContainerInput input) {

        // A null flag counts as false.
        boolean pathStyle = Boolean.TRUE.equals(input.s3PathStyleAccess());

        S3UriParser.BucketKey bucketKey = S3UriParser.parse(uri.toString(), pathStyle);
        String bucket = bucketKey.bucket();

        String endpoint = normalizeEndpoint(input.s3Endpoint());
        URI endpointUri = (endpoint != null) ? URI.create(endpoint) : null;
        String key = bucketKey.key();
        // A URI without an object key fails here with NullPointerException, before credentials or
        // clients are touched.
        Preconditions.checkNotNull(key, "Object key is null for %s", uri);
        // Without a configured region the volume uses us-east-1.
        Region region = (input.s3Region() != null) ? Region.of(input.s3Region()) : Region.US_EAST_1;

        // Throws IllegalArgumentException when no source yields both a key id and a secret.
        AwsCredentials creds = resolveCredentials(uri, input, bucket);

        // Each call of the factory builds a fresh chain: the read-ahead wrapper followed by a new
        // replay wrapper, so replay numbering restarts at 00000 for every chain.
        ChannelDecorator.Factory wrapperFactory = () ->
                defaultReadAheadWrapper().andThen(createReplayChannelWrapper(uri));

        // read-ahead settings depend on the kind of input
        ReadAheadPolicy readAheadPolicy = switch(input) {
            // Thumbnails and metadata extraction share the metadata continuity settings and pass 0
            // as the third argument, while keyframes and transcoding pass their configured
            // read-ahead buffer sizes.
            case ThumbnailInput ignored ->
                    ReadAheadPolicy.create(properties.getS3MetadataReadAheadContinuityThreshold(),
                            properties.getS3MetadataReadAheadContinuityWindowSize(),
                            0);
            case MetaDataExtractionInput ignored ->
                    ReadAheadPolicy.create(properties.getS3MetadataReadAheadContinuityThreshold(),
                            properties.getS3MetadataReadAheadContinuityWindowSize(),
                            0);
            case KeyFrameExtractionRequest.KeyFrameExtractionInput ignored ->
                    ReadAheadPolicy.create(properties.getS3KeyframeReadAheadContinuityThreshold(),
                            properties.getS3KeyframeReadAheadContinuityWindowSize(),
                            properties.getS3KeyframeReadAheadReadAheadBufferSize());
            case TranscodingInput ignored ->
                    ReadAheadPolicy.create(properties.getS3TranscodingReadAheadContinuityThreshold(),
                            properties.getS3TranscodingReadAheadContinuityWindowSize(),
                            properties.getS3TranscodingReadAheadReadAheadBufferSize());
            // Any other input kind fails here, before a client is obtained or a volume is opened.
            default -> throw new IllegalArgumentException("Unsupported input type: " + input.getClass().getName());
        };

        // The endpoint URI is null when the request gives none.
        S3ClientCache contentProvider = s3ClientFactory.getContentProvider(endpointUri, region,
                pathStyle);

        AwsCredentialsProvider credentialsProvider =
                credentialsProviderFactory.credentialsFor(endpointUri, region, pathStyle,
                bucket, key, creds);

        return VolumeMedia.of(S3Volume.open(bucket,
                contentProvider,
                builder ->
                        builder.withRegion(region)
                        .setCredentialsProvider(credentialsProvider)
                        .setChannelWrapper(wrapperFactory)
                        .setCache(readAheadPolicy)
                        .build()));

    }

    private String normalizeEndpoint(String endpoint) {
        if (Strings.isNullOrEmpty(endpoint)) {
            return null;
        }
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            return endpoint;
        }
        return "https://" + endpoint;
    }

    /**
     * Unlike the FileVolume decorator, this one always wraps the channel; with no S3 replay
     * directory the recording channel gets a null sink.
     */
    private ChannelDecorator createReplayChannelWrapper(URI uri) {
        return new ChannelDecorator() {

            final AtomicInteger counter = new AtomicInteger();

            @Override
            public Channel apply(Channel channel) {
                OutputSink sink = null;
                File replayDir = properties.getS3ReplayDir();
                if (replayDir != null) {
                    replayDir.mkdirs();
                    String uriPath = uri.getPath();
                    // The last path segment names the replay directory, e.g.
                    // /media/videos/clip.mp4 gives clip.mp4; split drops trailing empty strings,
                    // so a trailing slash is ignored.
                    String[] split = uriPath.split("/");
                    File replayFile = new File(replayDir, split[split.length - 1]);
                    try {
                        sink = Sinks.fromFile(
                                new File(replayFile,
                                        "%05d".formatted(counter.getAndIncrement()) + ".json"));
                    } catch (IOException e) {
                        // Recording is skipped, but the unwrapped channel still serves reads.
                        log.warn("Failed to create replay file", e);
                        return channel;
                    }
                }
                return new RecordingSeekableChannel((SeekableByteChannel) channel, sink);
            }
        };
    }

    /**
     * Wraps a channel first in a RecordingChannel and then in a ReadAheadChannel over it; the cast
     * requires the recording channel to be a PositionedChannel.
     */
    private static ChannelDecorator defaultReadAheadWrapper() {
        return RecordingChannel.factory().andThen(ch ->
                new ReadAheadChannel((PositionedChannel) ch, STDLib.PointerAllocator.INSTANCE)
        );
    }

    /**
     * Synchronized, so building and registering a media and then resolving the file happen one
     * call at a time per resolver. The media is registered before the file is resolved on its
     * root.
     */
    private synchronized RegularFile getS3Item(URI uri, FolderMediaContainerInput input) {
        // inline credentials of the URI stay out of the log
        log.debug("Getting S3 item for {}", uri.getRawUserInfo() == null ? uri
                : uri.toString().replace(uri.getRawUserInfo() + "@", ""));
        VolumeMedia media = createS3Media(uri, input);
        mediaSystem.register(media);
        S3UriParser.BucketKey bucketKey = S3UriParser.parse(uri.toString(),
                Boolean.TRUE.equals(input.s3PathStyleAccess()));

        // With path-style access the prefix made of a slash plus the bucket is removed, e.g.
        // /my-bucket/a/clip.mp4 with bucket my-bucket becomes /a/clip.mp4; otherwise the whole
        // path is used.
        return media.getVolume().getRoot().resolveFile(Boolean.TRUE.equals(input.s3PathStyleAccess()) ?
                TextUtils.removePrefix(uri.getPath(), "/" + bucketKey.bucket()) :
                uri.getPath());
    }

    /**
     * Picks credentials in this order: both parts of the URI user info, then the configured entry
     * for the bucket, then the request's own key id, secret and session token. A session token is
     * taken only from the request, so session credentials result only in that last case.
     */
    private AwsCredentials resolveCredentials(URI uri,
            FolderMediaContainerInput input, String bucket) {

        String accessKeyId = null;
        String secretAccessKey = null;
        // extract user info if present for inline credentials
        String userInfo = uri.getUserInfo();
        if (!Strings.isNullOrEmpty(userInfo)) {
            String[] split = userInfo.split(":");
            // Exactly two parts are needed, so a secret that itself contains a colon causes the
            // user info to be ignored; getUserInfo returns the decoded form, so percent-encoded
            // characters arrive decoded.
            if (split.length == 2) {
                accessKeyId = split[0];
                secretAccessKey = split[1];
            }
        }

        // fall back to configured credentials for the bucket
        if (this.properties.getS3() != null) {
            MediaEngineProperties.S3Credentials existingCreds =
                    this.properties.getS3().get(bucket);
            if (existingCreds != null) {
                // creds from user info, if present, take precedence
                if (accessKeyId == null || secretAccessKey == null) {
                    accessKeyId = existingCreds.getAccessKeyId();
                    secretAccessKey = existingCreds.getSecretAccessKey();
                }
            }
        }

        String sessionToken = null;

        // The request's values are used only when both are still null; if a bucket entry supplies
        // only one of them, the check below fails instead.
        if (accessKeyId == null && secretAccessKey == null) {
            accessKeyId = input.s3AccessKeyId();
            secretAccessKey = input.s3SecretAccessKey();
            sessionToken = input.s3SessionToken();
        }

        Preconditions.checkArgument(accessKeyId != null && secretAccessKey != null,
                "No S3 credentials found for bucket [%s]", bucket);

        return (sessionToken != null) ?
                AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken) :
                AwsBasicCredentials.create(accessKeyId, secretAccessKey);
    }
}
