/*
 * Exports the subclip markers of the selected files to an endpoint. actionPerformed copies the
 * selection and maps each file to its subclip markers, converted into SourceItems. It passes that
 * map, with the window and endpoint, to a delivery dialog from ExportTaskFactory. A returned
 * DeliveryRequest starts a DeliverWorker, which reads factory and tagReader back from this action.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.mediatool.endpoint.ClipExporter;
import de.lanteno.mediatool.endpoint.DeliveryRequest;
import de.lanteno.mediatool.endpoint.ExportTaskFactory;
import de.lanteno.mediatool.endpoint.UploadController;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubclipExportAction extends BaseAction
{
    static final Logger logger = LoggerFactory.getLogger(SubclipExportAction.class);

    /**
     * Package-visible because DeliverWorker opens its connection from it and logs it when
     * connecting fails.
     */
    @Inject
    Endpoint factory;
    @Inject
    private SelectionModel<RegularFile> selection;
    @Inject
    private ExportTaskFactory chooserFactory;
    @Inject
    private ClipExporter itemLoader;
    /**
     * Package-visible; DeliverWorker calls deliver on it once connected.
     */
    @Inject
    UploadController tagReader;

    @Inject
    public SubclipExportAction(final String name)
    {
        super(name);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Window window = EventWindows.getWindow(e);
        final ArrayList<RegularFile> items = Lists.newArrayList(selection.selection());

        final DeliveryRequest task = (DeliveryRequest) chooserFactory.create().setOwner(window).setEndpoint(factory).setItemComponents(
                subclipsByItem(items)).create().showForResult();
        // A null request means the dialog was dismissed, so nothing is delivered.
        if (task == null)
        {
            return;
        }

        new DeliverWorker(this, window, task, items).execute();
    }

    /**
     * A file whose metadata can't be read is logged and gets no entry at all, while a readable
     * file without subclip markers maps to an empty list. The LinkedHashMap keeps selection order,
     * and ImmutableMap.copyOf keeps that order.
     */
    private Map<RegularFile, List<SourceItem>> subclipsByItem(final List<RegularFile> items)
    {
        final Map<RegularFile, List<SourceItem>> result = Maps.newLinkedHashMap();
        items.forEach(item -> {
            DescriptiveMetaData metadata = null;
            try
            {
                metadata = item.adaptTo(DescriptiveMetaData.class);
            }
            catch (final Exception e)
            {
                logger.warn("Error retrieving descriptive metadata for item {}", item, e);
            }
            if (metadata != null)
            {
                // Each marker becomes a SourceItem that starts at its timestamp, lasts its
                // duration and carries its title and marker id as attributes.
                final List<SourceItem> markers = metadata.findMarkers(MarkerPredicates.byType("subclip")).stream()
                        .map(m -> SourceItem.builder(item, m.getTimestamp()).setClipDuration(m.getDuration()).putAttribute("title", m.getTitle()).putAttribute("markerID",
                                m.getMarkerId()).build()).collect(Collectors.toList());
                result.put(item, markers);
            }
        });
        return ImmutableMap.copyOf(result);
    }
}
