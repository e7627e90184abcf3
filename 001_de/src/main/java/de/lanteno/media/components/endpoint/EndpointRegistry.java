/*
 * Builds the protocol table from the enabled features, then loads the endpoints: first those under
 * the configuration element transfer-endpoints, then those in endpoints.xml in app storage. Each
 * endpoint element goes, by its type attribute, to the matching Protocol's serializer.
 * getEndpoints hands out the live list, and add, remove, replace and duplicate change it in place
 * before saving. Sorting by display name happens again only on load and on add.
 */
package de.lanteno.media.components.endpoint;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.datastore.AppStorage;
import de.lanteno.core.feature.AppStore;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.aspera.AsperaProtocol;
import de.lanteno.media.components.filecatalyst.FileCatalystProtocol;
import de.lanteno.media.components.endpoint.filesystem.FileSystemProtocol;
import de.lanteno.media.components.frameio.endpoint.FrameIoProvider;
import de.lanteno.media.components.ftp2.FtpPlugin;
import de.lanteno.media.components.sftp2.SftpPlugin;
import de.lanteno.xml.ImportException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the protocols enabled by features and the endpoint list, sorted by display name. Every
 * change rewrites endpoints.xml from the in-memory list, leaving out the configured endpoints.
 */
public class EndpointRegistry
{
   private final static Logger logger = LoggerFactory.getLogger(EndpointRegistry.class);

   /**
    * Keyed by the Protocol name constants, which are also the type attribute values in stored XML.
    */
   private Map<String, Protocol> protocols = Maps.newHashMap();
   private List<Endpoint> endpoints;
   /**
    * Snapshot of the configuration-sourced endpoints, used by saveEndpoints to leave them out by
    * equals.
    */
   private List<Endpoint> configuredEndpoints;
   private AppStorage storage;
   private AppStore features;
   private PasswordCipher cipher;
   private CustomConfigLoader configuration;

   private static final String ENDPOINTS_FILE = "endpoints.xml";
   private static final String ROOT_ELEMENT = "endpoints";

   @Inject
   public EndpointRegistry(AppStorage storage, AppStore features, PasswordCipher cipher, CustomConfigLoader configuration)
   {
      this.storage = storage;
      this.features = features;
      this.cipher = cipher;
      this.configuration = configuration;
      // Protocols must be registered before loading, since findProtocol only resolves types
      // present in this map.
      registerProtocols();
      this.endpoints = loadEndpoints();
   }

   private void registerProtocols()
   {
      if (features.isEnabled(ProtocolType.FTP))
      {
         protocols.put(Protocol.FTP, new FtpPlugin(cipher));
      }
      if (features.isEnabled(ProtocolType.SFTP))
      {
         protocols.put(Protocol.SFTP, new SftpPlugin(cipher));
      }
      if (features.isEnabled(ProtocolType.FILE_CATALYST))
      {
         protocols.put(Protocol.FILE_CATALYST, new FileCatalystProtocol(cipher));
      }
      if (features.isEnabled(ProtocolType.FILE_SYSTEM))
      {
         protocols.put(Protocol.FILE_SYSTEM, new FileSystemProtocol());
      }
      if (features.isEnabled(ProtocolType.ASPERA))
      {
         protocols.put(Protocol.ASPERA, new AsperaProtocol(configuration.getSettings(), cipher));
      }
      // Frame.io needs both the feature and the system property de.lanteno.developmentMode set to
      // "true".
      if (features.isEnabled(ProtocolType.FRAME_IO) && Boolean.getBoolean("de.lanteno.developmentMode"))
      {
         protocols.put(Protocol.FRAME_IO, new FrameIoProvider(configuration.getSettings(), cipher));
      }
   }

   public Map<String, Protocol> getProtocols()
   {
      return protocols;
   }

   private List<Endpoint> loadEndpoints()
   {
      List<RegularFile> files = Lists.newArrayList();
      files.add(storage.getAppStorage().getRoot().resolveFile(ENDPOINTS_FILE));

      List<Endpoint> loaded = Lists.newArrayList();
      // When the configuration has no transfer-endpoints element, only file entries are loaded.
      Element endpointsElement = configuration.getElement("transfer-endpoints");
      if (endpointsElement != null)
      {
         readEndpoints(endpointsElement, loaded);
      }
      // Copied before any file entries are added, so it holds only configured ones. It is rebuilt
      // on every load.
      configuredEndpoints = Lists.newArrayList(loaded);

      for (RegularFile file : files)
      {
         if (!file.exists())
         {
            // A missing file is not an error; only configured endpoints are loaded then.
            continue;
         }

         try
         {
            SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
            // A document with a DOCTYPE declaration fails to parse; the catch below logs it and
            // skips the whole file.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = builder.build(FileUtils.fromContent((IoSource) file));
            Element rootElement = doc.getRootElement();
            readEndpoints(rootElement, loaded);
         }
         catch (Exception e)
         {
            // Endpoints already read before the failure, including configured ones, are kept.
            logger.warn("Failed to load registered endpoints from item {}", file, e);
         }
      }
      return loaded.stream().sorted((a, b) -> LineSeparators.compare(a.getDisplayName(), b.getDisplayName(), false)).collect(Collectors.toList());
   }

   private void readEndpoints(Element rootElement, List<Endpoint> loaded)
   {
      // Only direct children named endpoint are read; other elements are ignored.
      List<Element> endpointElements = rootElement.getChildren(EndpointSerializer.ENDPOINT_TAG);
      endpointElements.stream().map(e -> 
      {
         Protocol protocol = findProtocol(e);
         try
         {
            // Unknown types map to null and are filtered out. An ImportException drops just that
            // entry. Other runtime exceptions escape readEndpoints; for the configuration element
            // that means out of the constructor.
            return protocol != null ? protocol.getSerializer().deserialize(e) : null;
         }
         catch (ImportException ex)
         {
            // The protocol is non-null here, because a null protocol returns before deserialize is
            // called.
            logger.error("Error during deserialization of type {}", protocol.getName(), ex);
            return null;
         }
         
      }).filter(Objects::nonNull).forEach(loaded::add);
   }

   /**
    * Writes the endpoints in memory except those read from the configuration element.
    */
   private void saveEndpoints()
   {
      Element rootElement = new Element(ROOT_ELEMENT);
      // Works on a copy, so leaving out configured entries does not touch the in-memory list.
      List<Endpoint> toSave = Lists.newArrayList(endpoints);
      // List.remove drops one equal element for each configured endpoint.
      configuredEndpoints.forEach(toSave::remove);
      rootElement.addContent(toSave.stream().map(e -> e.getFactory().getProtocol().getSerializer().serialize(e)).collect(Collectors.toList()));

      RegularFile file = storage.getAppStorage().getRoot().resolveFile(ENDPOINTS_FILE);

      XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
      OutputStream out = null;
      try
      {
         // The whole file is rewritten from this list on every save.
         out = file.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC);
         xmlOutput.output(rootElement, out);
         // Adds a line separator after the XML.
         out.write(LineSeparators.lineSeparator().getBytes("utf-8"));
      }
      catch (IOException e)
      {
         // On failure the in-memory change stays, but the file keeps its previous content.
         logger.warn("Failed to save registered endpoints", e);
      }
      finally
      {
         StreamCopier.closeQuietly(out);
      }
   }

   public List<Endpoint> getEndpoints()
   {
      // Returns the live list; changes through it are not saved until one of the mutators below
      // runs.
      return endpoints;
   }

   public void addEndpoint(Endpoint endpoint)
   {
      this.endpoints.add(endpoint);
      // Replaces the field with a new sorted list, so a list obtained earlier from getEndpoints
      // sees the append but not the new order.
      this.endpoints = this.endpoints.stream().sorted((a, b) -> LineSeparators.compare(a.getDisplayName(), b.getDisplayName(), false)).collect(Collectors.toList());
      saveEndpoints();
   }

   public void removeEndpoint(Endpoint endpoint)
   {
      // Removes the first equal entry; if there is none, the list is unchanged but the file is
      // still rewritten.
      this.endpoints.remove(endpoint);
      saveEndpoints();
   }

   public void replaceEndpoint(Endpoint existing, Endpoint replacement)
   {
      // The remove is saved by addEndpoint, which also puts the replacement in its sorted place.
      this.endpoints.remove(existing);
      addEndpoint(replacement);
   }

   public void duplicateEndpoint(int row)
   {
      // The row indexes the current order; a row outside it throws IndexOutOfBoundsException
      // before anything changes.
      Endpoint endpoint = endpoints.get(row);
      endpoints.add(row + 1, endpoint);
      saveEndpoints();
      // Reloading turns the two references to the same object into separate instances. Duplicating
      // a configured endpoint: save removes only one of the two equal entries, so one copy is
      // written to the file and comes back as a file endpoint.
      endpoints = loadEndpoints();
   }
   
   private Protocol findProtocol(Element endpointElement)
   {
      // A missing type attribute yields null, and the lookup then finds no protocol, so the entry
      // is skipped.
      String type = endpointElement.getAttributeValue(EndpointSerializer.TYPE_ATTRIBUTE);
      return protocols.get(type);
   }
}
