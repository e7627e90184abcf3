/*
 * Keeps the upload protocols the permission checker allows and the list of known endpoints, sorted
 * by display name. The constructor registers protocols first, then loads endpoints from the
 * transfer-endpoints configuration element and from endpoints.xml in app storage, matching each
 * endpoint element's type attribute to a registered protocol. Changes made through add, remove,
 * replace and duplicate rewrite endpoints.xml with only the endpoints not marked persisted, so
 * configured endpoints stay out of the file.
 */
package de.lanteno.media.components.upload;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.datastore.AppStorage;
import de.lanteno.base.TextUtils;
import de.lanteno.content.Closeables2;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileHelper;
import de.lanteno.xml.ValueParseException;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.upload.ftp.FtpDescriptor;
import de.lanteno.media.components.upload.filesystem.FileSystemDescriptor;
import de.lanteno.media.components.sftp.SftpProvider;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointRegistry {
	
	private static final Logger LOG = LoggerFactory.getLogger(EndpointRegistry.class);

	/**
	 * Keyed by the type attribute value that findProtocol reads from each endpoint element.
	 */
	private Map<String, Protocol> protocols = Maps.newHashMap();
	private List<Endpoint2> endpoints;

	private AppStorage storage;
	private PermissionChecker featureFlags;
	private PasswordCipher passwordCipher;
	private ConfigLoader settings;
	
	private static final String ENDPOINTS_FILE_NAME = "endpoints.xml";
	private static final String ROOT_ELEMENT_NAME = "endpoints";

	@Inject
	public EndpointRegistry(AppStorage storage, PermissionChecker featureFlags, PasswordCipher passwordCipher, ConfigLoader settings) {
		this.storage = storage;
		this.featureFlags = featureFlags;
		this.passwordCipher = passwordCipher;
		this.settings = settings; 
		// Must run before loadEndpoints, because endpoints whose type has no registered protocol
		// are dropped while loading.
		registerProtocols();
		this.endpoints = loadEndpoints();
	}
	
	private void registerProtocols() {

		// Each protocol is registered only when its ProtocolType permission is granted, so with no
		// permission no endpoint can be loaded.
		if(featureFlags.hasPermission(ProtocolType.FTP)) {
			protocols.put(Protocol.FTP_TYPE, new FtpDescriptor(passwordCipher));
		}

		if(featureFlags.hasPermission(ProtocolType.SFTP)) {
			protocols.put(Protocol.SFTP_TYPE, new SftpProvider(passwordCipher));
		}

		if(featureFlags.hasPermission(ProtocolType.FILE_SYSTEM)) {
			protocols.put(Protocol.FILE_SYSTEM_TYPE, new FileSystemDescriptor());
		}
	}
	
	public Map<String, Protocol> getProtocols() {
		return protocols;
	}

	private List<Endpoint2> loadEndpoints() {
		List<RegularFile> items = Lists.newArrayList();
		items.add(storage.getAppStorage()
				.getRoot()
				.resolveFile(ENDPOINTS_FILE_NAME));

		List<Endpoint2> endpoints = Lists.newArrayList();

		// Configured endpoints are read first, then those from the file. Only the configured ones
		// stay marked persisted.
		Element elements = settings.getElement("transfer-endpoints");
		// Without the configuration element only the file is read.
		if(elements != null) {
			loadEndpointsFrom(elements, endpoints, true);
		}

		for(RegularFile item : items) {
			// A missing file is skipped, not created.
			if(!item.exists()) {
				continue;
			}
			try {
				SAXBuilder saxBuilder = new SAXBuilder(XMLReaders.NONVALIDATING);
				// no external entities in the stored endpoint file
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The entry must be on a file volume; any other is caught below like a parse error.
				Document document = saxBuilder.build(FileHelper.resourceToFile(item));
				Element root = document.getRootElement();
				loadEndpointsFrom(root, endpoints, false);
			} catch(Exception e) {
				LOG.warn("Failed to load registered endpoints from item {}", item, e);
			}
		}
		// Sorts case-insensitively by display name into a new list, which becomes the registry's
		// list.
		return endpoints.stream()
				.sorted((e1, e2) -> TextUtils.compareNullableIgnoreCase(e1.getDisplayName(), e2.getDisplayName(), false))
				.collect(Collectors.toList());
	}

	private void loadEndpointsFrom(Element root, List<Endpoint2> endpoints, boolean persisted) {
		List<Endpoint2> anzEndpoints = root.getChildren(EndpointSerializer.ENDPOINT_ELEMENT).stream()
				.map(e -> {
					Protocol protocol = findProtocol(e);
					try {
						// A missing protocol maps to null, as does a fromElement whose
						// EndpointBuilder fails; both are filtered out below.
						return protocol != null
								? protocol.getSerializer().fromElement(e)
								: null;
					} catch (ValueParseException ex) {
						// A parse error skips only this endpoint; protocol is non-null here
						// because fromElement is reached only with a protocol.
						LOG.error("Error during deserialization of type {}", protocol.getId(), ex);
						return null;
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		anzEndpoints.forEach(e -> {
			// Only configured endpoints are marked persisted; those read from the file are not, so
			// saveEndpoints writes them again.
			e.setPersisted(persisted);
			endpoints.add(e);
		});
	}

	private void saveEndpoints() {
		Element root = new Element(ROOT_ELEMENT_NAME);
		root.addContent(endpoints.stream()
				.filter(e -> !e.getPersisted())
				.map(e -> e.getFactory().getProtocol().getSerializer().toElement(e))
				.collect(Collectors.toList()));
		RegularFile result = storage.getAppStorage()
				.getRoot()
				.resolveFile(ENDPOINTS_FILE_NAME);
		XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
		OutputStream fout = null;
		try {
			fout = result.openStream(WriteOption.OVERWRITE, WriteOption.ATOMIC);
			xmlOutputter.output(root, fout);
			// Ends the file with the TextUtils line separator encoded as UTF-8.
			fout.write(TextUtils.getLineSeparator().getBytes("utf-8"));
		} catch(IOException e) {
			// A write failure is only logged; the in-memory list keeps the change.
			LOG.warn("Failed to save registered endpoints", e);
		} finally {
			Closeables2.closeQuietly(fout);
		}
	}

	public List<Endpoint2> getEndpoints() {
		return endpoints;
	}
	
	public void addEndpoint(Endpoint2 e) {
		this.endpoints.add(e);
		// Re-sorts into a new list after each add, then saves.
		this.endpoints = this.endpoints.stream()
				.sorted((e1, e2) -> TextUtils.compareNullableIgnoreCase(e1.getDisplayName(), e2.getDisplayName(), false))
				.collect(Collectors.toList());
		saveEndpoints();
	}
	
	public void removeEndpoint(Endpoint2 e) {
		// Removal keeps the existing order, so no sort is needed before saving.
		this.endpoints.remove(e);
		saveEndpoints();
	}

	public void replaceEndpoint(Endpoint2 oldEndpoint, Endpoint2 newEndpoint) {
		this.endpoints.remove(oldEndpoint);
		// addEndpoint re-sorts and saves, so a replace writes the file once.
		addEndpoint(newEndpoint);
	}

	public void duplicateEndpoint(int index) {
		// The index must lie within the list or get throws IndexOutOfBoundsException. The same
		// instance is inserted right after it and saved, then the list is rebuilt from
		// configuration and file as fresh, sorted objects; a persisted endpoint is not written, so
		// its copy is gone after the reload.
		Endpoint2 e = endpoints.get(index);
		endpoints.add(index + 1, e);
		saveEndpoints();
		endpoints = loadEndpoints();
	}

	private Protocol findProtocol(Element e) {
		String type = e.getAttributeValue(EndpointSerializer.TYPE_ATTRIBUTE);
		// A missing type attribute looks up null and finds no protocol, so the endpoint is
		// skipped.
		return protocols.get(type);
	}
}
