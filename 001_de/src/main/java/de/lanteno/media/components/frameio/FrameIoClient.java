/*
 * Calls the media platform's REST API for the current user, teams, projects, assets and comments,
 * and uploads a file in parallel parts to the upload URLs an asset carries. Each API call builds a
 * request against the fixed base URL, fills path placeholders such as {assetId} from trailing
 * name/value pairs, routes errors and responses through the shared auth interceptor and unwraps
 * the result with requireValue. The constructor chooses the auth path once: a callback-URL session
 * interceptor, or a full OAuth client backed by the data store. Uploads split the file evenly, run
 * one task per part on a thread pool, report progress to registered listeners and throw if any
 * part fails or its MD5 disagrees with the server's ETag.
 */
package de.lanteno.media.components.frameio;

import com.amazonaws.internal.ResettableInputStream;
import com.amazonaws.services.s3.internal.InputSubstream;
import com.amazonaws.services.s3.internal.MD5DigestCalculatingInputStream;
import com.amazonaws.util.BinaryUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.http.NoOpRequestInterceptor;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.media.components.http.RestResponse;
import de.lanteno.media.components.oauth2.OAuthInterceptor;
import de.lanteno.media.components.oauth2.OAuthSessionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameIoClient {
	private static final Logger LOG = LoggerFactory.getLogger(FrameIoClient.class);

	private static final String BASE_URL = "https://api.frame.io";
	/**
	 * Either the session interceptor or the OAuth client itself, chosen once in the constructor
	 * and used as error and response handler for every API call.
	 */
	private final OAuthInterceptor auth;
	private final RestClient httpClient = RestClient.create();

	/**
	 * Null when a callback URL is configured, so getOAuth returns null in that mode.
	 */
	private final de.lanteno.media.components.oauth2.OAuthClient oauth;
	private final FrameIoEndpointBuilder config;
	/**
	 * Progress listeners, notified from the upload worker threads after each part that is
	 * reported.
	 */
	private final List<CopyStreamListener> listeners = Lists.newArrayList();

	/**
	 * A non-null callback URL selects the session interceptor and leaves oauth null; otherwise the
	 * store is required and an OAuth client is built from the endpoints, credentials, scopes and
	 * user ID held in config.
	 */
	public FrameIoClient(PasswordCipher cipher, DataStore store, FrameIoEndpointBuilder config) {
		this.config = config;
		if (config.getCallbackUrl() != null) {
			this.auth = new FrameIoAuthInterceptor(this, config);
			this.oauth = null;
		}
		else {
			// Guava's checkNotNull throws NullPointerException with this message when no store is
			// given on the OAuth path.
			DataStore dataStore = Preconditions.checkNotNull(store, "DataStore required for OAuth2 authorization");
			this.oauth = new de.lanteno.media.components.oauth2.OAuthClient(cipher,
					dataStore,
					this.httpClient,
					config.getAuthorizationEndpoint(),
					config.getTokenEndpoint(),
					config.getRevocationEndpoint(),
					config.getClientId(),
					config.getClientSecret(),
					new NoOpRequestInterceptor(),
					OAuthSessionFactory.create(),
					Sets.newHashSet(config.getScopes()),
					config.getUserId());
			// The OAuth client doubles as the interceptor, so request authorization and token
			// handling go through one object.
			this.auth = this.oauth;
		}
	}

	public de.lanteno.media.components.oauth2.OAuthClient getOAuth() {
		return this.oauth;
	}

	public FrameIoUserResource getCurrentUser() {
		return httpClient.execute(RestRequest.get(BASE_URL + "/v2/me", FrameIoUserResource.class)
				.errorHandler(auth)
				.responseHandler(auth)
				.build())
				.requireValue();
	}

	public List<FrameIoTeamResource> listTeams() {
		// The unchecked cast is needed because the result type comes from a runtime Type token
		// rather than a class literal.
		return (List<FrameIoTeamResource>) httpClient.execute(RestRequest.get(BASE_URL + "/v2/teams",
						new FrameIoTeamListToken(this).getType(),
						new ArrayList<FrameIoTeamResource>())
				.errorHandler(auth)
				.responseHandler(auth)
				.build())
				.requireValue();
	}

	public FrameIoTeamResource getTeam(String teamId) {
		// The trailing "teamId", teamId pair fills the {teamId} placeholder in the URL template;
		// the other lookups use the same pattern.
		return httpClient.execute(RestRequest.get(BASE_URL + "/v2/teams/{teamId}", FrameIoTeamResource.class)
				.errorHandler(auth)
				.responseHandler(auth)
				.build(), "teamId", teamId)
				.requireValue();
	}

	public List<FrameIoProjectResource> listProjects(String teamId) {
		return (List<FrameIoProjectResource>) httpClient.execute(RestRequest.get(BASE_URL + "/v2/teams/{teamId}/projects",
						new FrameIoProjectListToken(this).getType(),
						new ArrayList<FrameIoProjectResource>())
				.errorHandler(auth)
				.responseHandler(auth)
				.build(), "teamId", teamId)
				.requireValue();
	}

	public List<FrameIoProjectResource> listSharedProjects() {
		return (List<FrameIoProjectResource>) httpClient.execute(RestRequest.get(BASE_URL + "/v2/projects/shared",
						new FrameIoSharedProjectListToken(this).getType(),
						new ArrayList<FrameIoProjectResource>())
				.errorHandler(auth)
				.responseHandler(auth)
				.build())
				.requireValue();
	}

	public FrameIoAssetResource getAsset(String assetId) {
		return httpClient.execute(RestRequest.get(BASE_URL + "/v2/assets/{assetId}", FrameIoAssetResource.class)
				.errorHandler(auth)
				.responseHandler(auth)
				.build(), "assetId", assetId)
				.requireValue();
	}

	public List<FrameIoAssetResource> listAssetChildren(String assetId) {
		return (List<FrameIoAssetResource>) httpClient.execute(RestRequest.get(BASE_URL + "/v2/assets/{assetId}/children",
						new FrameIoAssetListToken(this).getType(),
						new ArrayList<FrameIoAssetResource>())
				.errorHandler(auth)
				.responseHandler(auth)
				.build(), "assetId", assetId)
				.requireValue();
	}

	/**
	 * Same children endpoint as listAssetChildren, with the type added as a query parameter to
	 * narrow the listing.
	 */
	public List<FrameIoAssetResource> listAssetChildrenByType(String assetId, String type) {
		return (List<FrameIoAssetResource>) httpClient.execute(RestRequest.get(BASE_URL + "/v2/assets/{assetId}/children",
						new FrameIoAssetChildrenListToken(this).getType(),
						new ArrayList<FrameIoAssetResource>())
				.errorHandler(auth)
				.responseHandler(auth)
				.addParam("type", type)
				.build(), "assetId", assetId)
				.requireValue();
	}

	/**
	 * Posts the asset description as the JSON body and returns the created child as the server
	 * reports it.
	 */
	public FrameIoAssetResource createAssetChild(String assetId, FrameIoCreateAssetResource asset) {
		return httpClient.execute(RestRequest.post(BASE_URL + "/v2/assets/{assetId}/children", FrameIoAssetResource.class)
				.errorHandler(auth)
				.responseHandler(auth)
				.build(asset), "assetId", assetId)
				.requireValue();
	}

	public List<FrameIoCommentResource> listComments(String assetId) {
		return (List<FrameIoCommentResource>) httpClient.execute(RestRequest.get(BASE_URL + "/v2/assets/{assetId}/comments",
						new FrameIoCommentListToken(this).getType(),
						new ArrayList<FrameIoCommentResource>())
				.errorHandler(auth)
				.responseHandler(auth)
				.build(), "assetId", assetId)
				.requireValue();
	}

	/**
	 * Posts the comment as the JSON body to the asset's comments endpoint and returns the stored
	 * comment.
	 */
	public FrameIoCommentResource createComment(String assetId, FrameIoCreateCommentResource comment) {
		return httpClient.execute(RestRequest.post(BASE_URL + "/v2/assets/{assetId}/comments", FrameIoCommentResource.class)
				.errorHandler(auth)
				.responseHandler(auth)
				.build(comment), "assetId", assetId)
				.requireValue();
	}

	@SneakyThrows
	public void uploadFile(FrameIoAssetResource asset, File media) {
		Stopwatch watch = Stopwatch.createStarted();
		long fileSize = media.length();
		// Rounds up so the parts cover the whole file; for example 10 bytes over 3 upload URLs
		// gives a part size of 4.
		long partSize = (long) Math.ceil((double) fileSize / (double) asset.getUploadUrls().size());
		LOG.debug("Uploading file in {} parts of size {}", asset.getUploadUrls().size(), partSize);
		// Pool size caps how many parts are in flight at once, since each part occupies one
		// thread.
		ExecutorService executor = Executors.newFixedThreadPool(this.config.getThreadCount());
		// A positive limit bounds how many parts are read into memory at the same time; zero or
		// negative means no bound. Fairness hands permits out in arrival order.
		Semaphore semaphore = this.config.getConcurrencyLimit() > 0 ? new Semaphore(this.config.getConcurrencyLimit(),
				true) : null;
		long offset = 0L;

		List<CompletableFuture<Boolean>> tasks = new ArrayList<>();
		// Shared running total, so listeners see one growing byte count across all threads.
		AtomicLong bytesTotal = new AtomicLong(0L);

		for (int i = 0; i < asset.getUploadUrls().size(); ++i) {
			// The last part takes only what remains: in the 10-over-3 example the parts are 4, 4
			// and 2 bytes.
			long currentPartSize = Math.min(partSize, fileSize - offset);
			// Per-iteration copies that the lambda can capture, because loop variables are not
			// effectively final.
			int partNumber = i;
			long currentOffset = offset;
			String uploadUrl = asset.getUploadUrls().get(partNumber);
			// Each part becomes one async task; its result is true when the hash matched or no
			// ETag came back to compare.
			CompletableFuture<Boolean> task = CompletableFuture.supplyAsync(() -> {
				// Streaming mode sends bytes straight from disk and checks the hash inside
				// streamPart; buffered mode reads the part into memory first.
				if (this.config.isStreaming()) {
					try {
						boolean res = this.streamPart(media, asset.getFiletype(), uploadUrl, partNumber, currentPartSize,
								currentOffset);
						LOG.debug("Uploading part {} done", partNumber);
						if (res) {
							// Progress is reported only when the part returned true.
							this.listeners.forEach(l -> l.bytesTransferred(bytesTotal.addAndGet(currentPartSize),
									Long.valueOf(currentPartSize).intValue(),
									fileSize));
						}
						return res;
					}
					catch (Exception e1) {
						// Wrapping lets the checked exception leave the supplier; it resurfaces
						// from get() below as an ExecutionException.
						throw new RuntimeException(e1);
					}
				}
				else {
					UploadPart part;

					// only reading the part into memory is limited by the semaphore
					try {
						if (semaphore != null) {
							semaphore.acquire();
						}
						part = this.readPart(media, partNumber, currentPartSize, currentOffset);
						LOG.debug("Reading file part {} done", partNumber);
					}
					catch (Exception e1) {
						throw new RuntimeException(e1);
					}
					finally {
						// Released in finally so a failed read still returns its permit to the
						// waiting tasks.
						if (semaphore != null) {
							semaphore.release();
						}

					}

					byte[] serverHash;
					try {
						serverHash = this.uploadPart(part, asset.getFiletype(), uploadUrl, partNumber, currentPartSize,
								currentOffset);
						// An empty array means the response had no ETag; no progress event is
						// sent, though verifyHash below still returns true.
						if (serverHash.length != 0) {
							this.listeners.forEach(l -> l.bytesTransferred(bytesTotal.addAndGet(currentPartSize),
									Long.valueOf(currentPartSize).intValue(),
									fileSize));
						}
						LOG.debug("Uploading part {} done", partNumber);
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
					// The hash comparison decides this part's result, so a mismatch yields false
					// rather than an exception.
					return this.verifyHash(part.getMd5(), serverHash);
				}
			}, executor);
			tasks.add(task);
			// Advances by the nominal part size, so each part starts at a multiple of partSize.
			offset += partSize;
		}
		// Stops new submissions only; the tasks already submitted still run to completion.
		executor.shutdown();

		// Waits for every part; if any task threw, get() throws here and the check below is
		// skipped.
		CompletableFuture.allOf(tasks.toArray(new CompletableFuture[]{})).get();
		// join does not block here because allOf has already completed; any false means a hash
		// mismatch.
		if (!tasks.stream().allMatch(CompletableFuture::join)) {
			throw new RuntimeException("At least one part wasn't uploaded");
		}

		LOG.debug("Upload took {}", watch.stop());
	}

	@SneakyThrows
	private UploadPart readPart(File file, int partNumber, long partSize, long startOffset) {
		LOG.debug("Reading file part {} with offset {} and size {}", partNumber, startOffset, partSize);
		ResettableInputStream fis = new ResettableInputStream(file);

		UploadPart part;
		try {
			MD5DigestCalculatingInputStream md5Stream = new MD5DigestCalculatingInputStream(new InputSubstream(fis,
					startOffset, partSize, false));
			byte[] bytes = IOUtils.toByteArray(md5Stream);
			LOG.debug("Read {} / {} bytes from part", bytes.length, partSize);
			part = new UploadPart(bytes, md5Stream.getMd5Digest());
		}
		finally {
			// The file stream is released and closed here whether or not the read succeeded.
			fis.release();
			fis.close();
		}

		return part;
	}

	/**
	 * PUTs the buffered bytes to the part's URL and returns the ETag decoded from hex, or an empty
	 * array when the response carries none.
	 */
	private byte[] uploadPart(UploadPart part,
			String contentType,
			String uploadUrl,
			int partNumber,
			long partSize,
			long startOffset) {
		LOG.debug("Uploading part {} with offset {} and size {}", partNumber, startOffset, partSize);

		RestResponse response = this.httpClient.execute(RestRequest.put(uploadUrl, Void.class)
				.contentLength(partSize)
				.contentType(ContentType.create(contentType))
				.addHeader("x-amz-acl", "private")
				.build(part.getBytes()));
		LOG.debug("Upload response: {}", response);

		Optional<String> serverHash = response.findHeader("ETag");
		if (serverHash.isPresent()) {
			LOG.debug("Received ETag in response {}", serverHash.get());
			// The header value carries quote characters around the digest, so they are stripped
			// before the hex decode.
			return BinaryUtils.fromHex(serverHash.get().replace("\"", ""));
		}

		return new byte[0];
	}

	@SneakyThrows
	private boolean streamPart(File file,
			String contentType,
			String uploadUrl,
			int partNumber,
			long partSize,
			long startOffset) {
		LOG.debug("Streaming part {} with offset {} and size {}", partNumber, startOffset, partSize);
		ResettableInputStream fis = new ResettableInputStream(file);

		try {
			MD5DigestCalculatingInputStream md5Stream = new MD5DigestCalculatingInputStream(new InputSubstream(fis,
					startOffset, partSize, false));

			RestResponse response = this.httpClient.execute(RestRequest.put(uploadUrl, Void.class)
					.contentLength(partSize)
					.contentType(ContentType.create(contentType))
					.addHeader("x-amz-acl", "private")
					.build(md5Stream));
			LOG.debug("Upload response: {}", response);

			Optional<String> serverHash = response.findHeader("ETag");
			if (serverHash.isPresent()) {
				LOG.debug("Received ETag in response {}", serverHash.get());
				// The digest is read after execute returns, once the body has been consumed and
				// the MD5 covers all of it.
				return this.verifyHash(md5Stream.getMd5Digest(), BinaryUtils.fromHex(serverHash.get().replace("\"", "")));
			}

			return true;
		}
		finally {
			fis.release();
			fis.close();
		}
	}

	/**
	 * Returns true when b is empty (no server hash) or both arrays are equal; only a non-empty,
	 * differing server hash gives false. For example, two equal 16-byte digests pass, while one
	 * differing byte fails and logs both in Base64.
	 */
	private boolean verifyHash(byte[] a, byte[] b) {
		if (b.length > 0) {
			if (Arrays.equals(a, b)) {
				// The guard skips the Base64 encoding when debug logging is off.
				if (LOG.isDebugEnabled()) {
					LOG.debug("Hash \"{}\" matches on client and server", Base64.getEncoder().encodeToString(a));
				}
				return true;
			}
			else {
				LOG.warn("Client side hash \"{}\" doesn't match the server side hash \"{}\"",
						Base64.getEncoder().encodeToString(a),
						Base64.getEncoder().encodeToString(b));
				return false;
			}
		}
		return true;
	}

	/**
	 * Each listener is called with the running total, the part size as an int, and the file size
	 * after every reported part.
	 */
	public void addListener(CopyStreamListener listener) {
		this.listeners.add(listener);
	}
}
