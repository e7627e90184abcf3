/*
 * Backs a dialog that submits a sequence of files to a Vantage server as jobs of one chosen
 * workflow. The constructor fetches workflows asynchronously and keeps only active ones, then
 * restores the last chosen workflow id from settings. Selecting a workflow fetches its job inputs
 * asynchronously, which pre-assigns items to media slots and records which params or variables are
 * filled from descriptive metadata. A string binding derives a status message from the workflows,
 * the selection, the job inputs and the media and attachment maps, and sets the ready flag as it
 * goes. buildJobs then turns the state into one job per mappable item, or one job holding several
 * medias.
 */
package de.lanteno.mediatool.vantage;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.swing2.Sequence;
import de.lanteno.datastore.DataStore;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.logging.LogFormatter;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.telestream.TypeCode;
import de.lanteno.media.components.telestream.VantageEntity;
import de.lanteno.media.components.telestream.VantageJobInputs;
import de.lanteno.media.components.telestream.VantageJobInputsAttachment;
import de.lanteno.media.components.telestream.VantageJobInputsMedia;
import de.lanteno.media.components.telestream.VantageJobInputsParam;
import de.lanteno.media.components.telestream.VantageJobInputsVariable;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.media.components.telestream.VantageWorkflow;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.plaf.dark.UI;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VantageDialog2 {

	private static final Logger log = LoggerFactory.getLogger(VantageService.class);

	private static final String DIALOG_KEY = "vantageDialog";

	private static final String WORKFLOW_ID_KEY = "workflowId";

	private final VantageService vantageClient;

	private final DataStore settings;

	private final IndexControl itemLoader;

	private final DescriptiveMetadataStore metadataReader;

	/**
	 * Files to submit; read by the status binding, by buildJobs and by generatePrompt, and split
	 * across media slots when a workflow has several medias.
	 */
	private final Sequence<RegularFile> items;

	/**
	 * Media slot to assigned file; filled automatically only for workflows with more than one
	 * media and exposed through getMediaItems for editing, and every change re-evaluates the
	 * status binding.
	 */
	private final ObservableMap<VantageJobInputsMedia, RegularFile> mediaItems = FXCollections.observableHashMap();

	private final ObservableMap<VantageJobInputsAttachment, RegularFile> attachmentItems = FXCollections.observableHashMap();

	/**
	 * Keys are the params or variables matched by registerField; generatePrompt and buildJobs look
	 * up the mapper for a key to pull its value from an item's metadata.
	 */
	private final Map<VantageEntity, Function<DescriptiveMetaData, ?>> fieldMappers = Maps.newHashMap();


	private final ObjectProperty<VantageWorkflow> selectedWorkflow = new SimpleObjectProperty<>();

	private final ObservableList<VantageWorkflow> workflows = FXCollections.observableArrayList();

	/**
	 * Sorted live view of workflows by name, so it follows every change to the backing list.
	 */
	private final SortedList<VantageWorkflow> sortedWorkflows = workflows.sorted((o1, o2) -> LineSeparators.compare(o1.getName(), o2.getName(), false));

	private final ObjectProperty<VantageJobInputs> selectedJobInputs = new SimpleObjectProperty<>();

	private final Binding<String> statusMessage;

	/**
	 * Written only inside the status binding's computation, so it reflects the last time that
	 * binding was evaluated; JavaFX bindings compute lazily, so the binding must be read or
	 * observed for this to update.
	 */
	private final BooleanProperty ready = new SimpleBooleanProperty(false);

	private final BooleanProperty loading = new SimpleBooleanProperty(false);

	@Inject
	public VantageDialog2(final VantageService vantageClient,
						  final CustomConfigLoader configLoader,
						  final IndexControl itemLoader,
						  final DescriptiveMetadataStore metadataReader,
						  final Sequence<RegularFile> items) {
		super();

		this.vantageClient = vantageClient;
		// Settings are scoped under the dialog key, so the workflow id key does not clash with
		// other users of the same store.
		this.settings = configLoader.getSettings().namespace(DIALOG_KEY);

		this.itemLoader = itemLoader;
		this.metadataReader = metadataReader;

		this.items = items;

		this.settings.putTransientString(WORKFLOW_ID_KEY, "");


		loadWorkflows();

		// Clearing the selection also clears the job inputs so the status falls back to asking for
		// a workflow; any non-null selection starts a fresh fetch.
		this.selectedWorkflow.addListener((value, oldValue, newValue) -> {
			if (newValue == null) {
				this.selectedJobInputs.setValue(null);
				return;
			}

			loadJobInputs();
		});

		// Checks run in a fixed order and the first that applies decides the message, e.g. a
		// workflow with two medias but only one assigned file stops at the AllXRequired message
		// naming medias. The dependencies passed after the lambda make any change to those five
		// values invalidate the message.
		this.statusMessage = Bindings.createStringBinding(() -> {

			this.ready.set(false);
			final String status;
			if (workflows.isEmpty()) {
				status = Resources.getText("VantageDialog.StatusMessage.NoWorkflows");
			} else if (this.selectedWorkflow.get() == null) {
				status = Resources.getText("VantageDialog.StatusMessage.SelectWorkflow");
			} else if (this.selectedJobInputs.get() == null) {
				status = Resources.formatText("VantageDialog.StatusMessage.NoJobInputs", this.selectedWorkflow.get().getName());
			} else if (this.selectedJobInputs.get().getMedias().isEmpty()) {
				status = Resources.formatText("VantageDialog.StatusMessage.NoMedias", this.selectedWorkflow.get().getName());
			} else if (this.hasMultipleMedias() && this.mediaItems.size() != this.selectedJobInputs.get().getMedias().size()) {
				status = Resources.formatText("VantageDialog.StatusMessage.AllXRequired", Resources.getText("VantageDialog.Labels.Medias"));
			} else if (this.hasAttachments() && this.attachmentItems.size() != this.selectedJobInputs.get().getAttachments().size()) {
				status = Resources.formatText("VantageDialog.StatusMessage.AllXRequired", Resources.getText("VantageDialog.Labels.Attachments"));
			} else {

				// An assigned slot blocks readiness when its file is null or has no local path on
				// the server side, and the first such slot found is named in the message.
				final Optional<VantageJobInputsMedia> mediaWithNullFile = mediaItems.entrySet().stream()
						.filter(entry -> {
							final RegularFile item = entry.getValue();
							return item == null || Strings.isNullOrEmpty(vantageClient.toLocalPath(entry.getValue()));
						})
						.map(Map.Entry::getKey)
						.findFirst();
				final Optional<VantageJobInputsAttachment> attachmentWithoutFile = attachmentItems.entrySet().stream()
						.filter(entry -> {
							final RegularFile item = entry.getValue();
							return item == null || Strings.isNullOrEmpty(vantageClient.toLocalPath(entry.getValue()));
						})
						.map(Map.Entry::getKey)
						.findFirst();

				if (mediaWithNullFile.isPresent()) {
					status = Resources.formatText("VantageDialog.StatusMessage.FileNotMappable", mediaWithNullFile.get().getName());
				} else if (attachmentWithoutFile.isPresent()) {
					status = Resources.formatText("VantageDialog.StatusMessage.FileNotMappable", attachmentWithoutFile.get().getName());
				} else {

					// Counts items that map to a local path; with three items of which one is
					// unmappable the ready message shows 2, while a multi-media workflow always
					// shows 1 because all files go into a single job.
					final long reachableItemCount = StreamSupport.stream(items.spliterator(), false)
							.filter(item -> !Strings.isNullOrEmpty(vantageClient.toLocalPath(item)))
							.count();
					if (reachableItemCount == 0) {
						status = Resources.getText("VantageDialog.StatusMessage.NoMappableItems");
					} else {
						status = Resources.formatText("VantageDialog.StatusMessage.Ready",
								(hasMultipleMedias() ? 1 : reachableItemCount),
								this.selectedWorkflow.get().getName());
						this.ready.set(true);
					}
				}
			}

			return UI.toLinkedHtml(status);
		}, this.workflows,
				this.selectedWorkflow,
				this.selectedJobInputs,
				this.mediaItems,
				this.attachmentItems);
	}

	private void loadWorkflows() {
		this.loading.set(true);
		// Failure is logged and replaced by an empty list, so the chain still runs and the status
		// reports that no workflows exist.
		AsyncTasks.runAsync(this.vantageClient::listWorkflows)
				.exceptionally(e -> {
					log.error("Error obtaining workflows from vantage server.", e);
					return Collections.emptyList();
				})
				.thenAccept(loadedWorkflows -> {
					this.statusMessage.invalidate();
					// Only workflows in the ACTIVE state are offered.
					this.workflows.addAll(loadedWorkflows.stream()
							.filter(wf -> VantageWorkflow.WorkflowState.ACTIVE.equals(wf.getState()))
							.collect(Collectors.toList()));
				})
				.thenRun(() -> this.loading.set(false))
				.thenRun(() -> {
					// Restores the previous choice by case-insensitive id match; setting it fires
					// the selection listener, which loads the job inputs.
					final String lastSelectedWorkflowId = this.settings.getString(WORKFLOW_ID_KEY);
					if (!Strings.isNullOrEmpty(lastSelectedWorkflowId)) {
						this.workflows.stream()
								.filter(wf -> wf.getId().equalsIgnoreCase(lastSelectedWorkflowId))
								.findFirst()
								.ifPresent(this.selectedWorkflow::setValue);
					}
				});
	}

	private void loadJobInputs() {
		loading.set(true);
		// A failed fetch yields null, which the next stage turns into no job inputs.
		AsyncTasks.runAsync(() -> vantageClient.getJobInputs(selectedWorkflow.get()))
				.exceptionally(e -> {
					log.error("Error obtaining jobInputs for selected workflow {}", selectedWorkflow.get().getId(), e);
					return null;
				})
				.thenAccept(jobInputs -> {
					// Both maps are cleared before the null check so assignments from the
					// previously selected workflow never survive a switch.
					this.mediaItems.clear();
					this.attachmentItems.clear();

					if (jobInputs == null) {
						this.selectedJobInputs.setValue(null);
						return;
					}

					this.statusMessage.invalidate();

					final List<VantageJobInputsMedia> medias = jobInputs.getMedias();
					// Items are assigned to medias by position; with three medias and two items
					// the first two get a file and the third stays empty, so the status asks for
					// all medias, and surplus items are ignored.
					if (medias.size() > 1) {
						final List<RegularFile> itemList = StreamSupport.stream(this.items.spliterator(), false)
								.collect(Collectors.toList());

						for (int i = 0; i < medias.size(); i++) {
							if (itemList.size() <= i) {
								continue;
							}

							mediaItems.put(medias.get(i), itemList.get(i));
						}
					}

					// Mappers are registered before the job inputs are published, so anything
					// reacting to the new value can already use generatePrompt.
					mapMetadataFields(jobInputs);

					this.selectedJobInputs.setValue(jobInputs);

				})
				.thenRun(() -> loading.set(false));
	}

	/**
	 * Each field is registered independently; a field absent from the workflow is simply skipped,
	 * and the boolean results are not used here.
	 */
	private void mapMetadataFields(final VantageJobInputs jobInputs) {
		registerField(jobInputs, "title", TypeCode.TEXT, DescriptiveMetaData::getTitle);
		registerField(jobInputs, "description", TypeCode.TEXT, DescriptiveMetaData::getDescription);
		registerField(jobInputs, "rating", TypeCode.INTEGER_NUMBER, metaData -> metaData.getRating().getStars());
		registerField(jobInputs, "reel", TypeCode.TEXT, DescriptiveMetaData::getReel);
		registerField(jobInputs, "scene", TypeCode.TEXT, DescriptiveMetaData::getScene);
		registerField(jobInputs, "shot", TypeCode.TEXT, DescriptiveMetaData::getShot);
		registerField(jobInputs, "take", TypeCode.TEXT, DescriptiveMetaData::getTake);
		registerField(jobInputs, "angle", TypeCode.TEXT, DescriptiveMetaData::getAngle);
		registerField(jobInputs, "camera", TypeCode.TEXT, DescriptiveMetaData::getCamera);

	}

	/**
	 * Params under any label are searched before variables, so a param wins over a variable with
	 * the same name. Names match case-insensitively and the type code must match exactly; returns
	 * whether a match was registered.
	 */
	private boolean registerField(final VantageJobInputs jobInputs,
								  final String expectedFieldName,
								  final TypeCode expectedType,
								  final Function<DescriptiveMetaData, ?> mapper) {

		// search field in params
		final Optional<VantageJobInputsParam> paramTitle = jobInputs.getLabels().stream()
				.flatMap(label -> label.getParams().stream())
				.filter(param -> expectedFieldName.equalsIgnoreCase(param.getName()))
				.filter(param -> expectedType.equals(param.getTypeCode()))
				.findFirst();

		if (paramTitle.isPresent()) {
			this.fieldMappers.put(paramTitle.get(), mapper);
			return true;
		}

		// search field in variables
		final Optional<VantageJobInputsVariable> variableTitle = jobInputs.getVariables().stream()
				.filter(variable -> variable.getName().equalsIgnoreCase(expectedFieldName))
				.filter(variable -> expectedType.equals(variable.getTypeCode()))
				.findFirst();

		if (variableTitle.isPresent()) {
			this.fieldMappers.put(variableTitle.get(), mapper);
			return true;
		}

		// nothing found
		return false;
	}

	ObjectProperty<VantageWorkflow> selectedWorkflowProperty() {
		return this.selectedWorkflow;
	}

	ObservableList<VantageWorkflow> getSortedWorkflows() {
		return this.sortedWorkflows;
	}

	ObjectProperty<VantageJobInputs> selectedJobInputsProperty() {
		return this.selectedJobInputs;
	}

	BooleanProperty loadingProperty() {
		return this.loading;
	}

	BooleanProperty readyProperty() {
		return this.ready;
	}

	Binding<String> getStatusMessage() {
		return this.statusMessage;
	}

	/**
	 * Expects both a selected workflow and selected job inputs, since both are dereferenced before
	 * any check; the workflow id is stored first so the next dialog preselects it.
	 */
	Pair<VantageWorkflow, List<VantageJobInputs>> buildJobs() {
		// remember selected workflow
		this.settings.putString(WORKFLOW_ID_KEY, this.selectedWorkflow.get().getId());

		final List<VantageJobInputs> jobs = Lists.newArrayList();

		// Attachment paths are written into the selected job inputs object itself, ahead of
		// building the jobs.
		for (VantageJobInputsAttachment attachment : selectedJobInputs.get().getAttachments()) {
			if (attachmentItems.containsKey(attachment)) {
				attachment.setFile(this.vantageClient.toLocalPath(attachmentItems.get(attachment)));
			}
		}

		// Single-media case: one job per item that maps to a local path; items without one are
		// skipped without a message.
		if (selectedJobInputs.get() != null && selectedJobInputs.get().getMedias().size() == 1) {
			// one media on workflow

			for (RegularFile item : items) {
				final String localPath = vantageClient.toLocalPath(item);
				if (Strings.isNullOrEmpty(localPath)) {
					continue;
				}

				// Each job starts from the selected job inputs and gets its own name with position
				// 0.
				final VantageJobInputs job = new VantageJobInputs(this.selectedJobInputs.get());
				job.setJobName(buildJobName(item, 0));

				// The media's file list is replaced so it holds exactly this item's path.
				final VantageJobInputsMedia media = job.getMedias().get(0);
				media.getFiles().clear();
				media.getFiles().add(localPath);

				// Image-typed variables holding a path are resolved through the index to an item
				// and rewritten as that item's local path.
				job.getVariables().stream()
						.filter(variable -> TypeCode.IMAGE.equals(variable.getTypeCode()))
						.forEach(variable -> {
							final String variablePath = (String) variable.getValue();
							if (!Strings.isNullOrEmpty(variablePath)) {
								final RegularFile variableFile = loadItem(new File(variablePath));
								variable.setValue(vantageClient.toLocalPath(variableFile));
							}
						});

				// Image-typed params under every label get the same path rewriting as variables.
				job.getLabels().stream()
						.flatMap(label -> label.getParams().stream())
						.filter(param -> TypeCode.IMAGE.equals(param.getTypeCode()))
						.forEach(param -> {
							final String paramPath = (String) param.getValue();
							if (!Strings.isNullOrEmpty(paramPath)) {
								final RegularFile paramFile = loadItem(new File(paramPath));
								param.setValue(vantageClient.toLocalPath(paramFile));
							}
						});

				try {
					// Metadata only fills String-valued entries that are still empty, so values
					// the user entered are kept; a variable matches only a variable key and a
					// param only a param key, compared by id ignoring case.
					final DescriptiveMetaData metaData = this.metadataReader.loadMetadataForContext((IoSource) item);

					if (metaData != null) {
						job.getVariables().forEach(variable -> {
							if (String.class.equals(variable.getTypeCode().getValueType())) {
								if (Strings.isNullOrEmpty((String) variable.getValue())) {
									this.fieldMappers.keySet().stream()
											.filter(entity -> (entity instanceof VantageJobInputsVariable) && entity.getId().equalsIgnoreCase(variable.getId()))
											.findFirst()
											.ifPresent(entity -> variable.setValue(this.fieldMappers.get(entity).apply(metaData)));
								}
							}
						});

						job.getLabels().stream()
								.flatMap(label -> label.getParams().stream())
								.forEach(param -> {
									if (String.class.equals(param.getTypeCode().getValueType())) {
										if (Strings.isNullOrEmpty((String) param.getValue())) {
											this.fieldMappers.keySet().stream()
													.filter(entity -> (entity instanceof VantageJobInputsParam) && entity.getId().equalsIgnoreCase(param.getId()))
													.findFirst()
													.ifPresent(entity -> param.setValue(this.fieldMappers.get(entity).apply(metaData)));
										}
									}
								});
					}

				} catch (Exception e) {
					log.error("Error obtaining descriptive metadata for item {}.", LogFormatter.describe((Object) item), e);
				}

				jobs.add(job);
			}
		} else if (selectedJobInputs.get() != null && selectedJobInputs.get().getMedias().size() > 1) {
			// multiple media on workflow
			final RegularFile item = mediaItems.values().stream().findFirst().orElse(null);
			selectedJobInputs.get().setJobName(buildJobName(item, mediaItems.size() - 1));

			// Each media's file list is replaced by the local path of the file assigned to it.
			selectedJobInputs.get().getMedias().forEach(media -> {
				final String localPath = this.vantageClient.toLocalPath(this.mediaItems.get(media));
				media.getFiles().clear();
				media.getFiles().add(localPath);
			});

			jobs.add(selectedJobInputs.get());
		}

		return Pair.of(selectedWorkflow.get(), jobs);
	}

	/**
	 * True only when job inputs are loaded and list more than one media; the status binding and
	 * loadJobInputs treat that case differently from a single media.
	 */
	boolean hasMultipleMedias() {
		return selectedJobInputs.isNotNull().get() && selectedJobInputs.get().getMedias().size() > 1;
	}

	boolean hasAttachments() {
		return selectedJobInputs.isNotNull().get() && selectedJobInputs.get().getAttachments().size() > 0;
	}

	/**
	 * Formats the job name from the client's prefix, the workflow name, the item name and the
	 * position; the item and selected workflow must be non-null.
	 */
	String buildJobName(final RegularFile item, final int position) {
		return Resources.formatText("VantageDialog.JobName",
				this.vantageClient.getJobNamePrefix(),
				this.selectedWorkflow.get().getName(),
				item.getName(),
				position);
	}

	Sequence<RegularFile> getItems() {
		return items;
	}

	Map<VantageJobInputsMedia, RegularFile> getMediaItems() {
		return mediaItems;
	}

	Map<VantageJobInputsAttachment, RegularFile> getAttachmentItems() {
		return attachmentItems;
	}

	/**
	 * Takes the first item the index returns for the file; any exception is logged and null is
	 * returned to the caller.
	 */
	RegularFile loadItem(final File file) {
		try {
			return this.itemLoader.findItemsByFile(file).get(0);
		} catch (Exception e) {
			log.error("Error obtaining item for file {}.", LogFormatter.describe((Object) file), e);
			return null;
		}
	}

	/**
	 * Returns null for entities without a mapper. With more than one item it returns a generic
	 * prompt naming the field; with one item it returns the mapped metadata value of that item, or
	 * null when it has no metadata or loading fails.
	 */
	String generatePrompt(final VantageEntity entity) {
		if (!fieldMappers.containsKey(entity)) {
			// no mapping for this field
			return null;
		}

		if (this.items.size() > 1) {
			// generic prompt for multiple items
			return fieldMappers.keySet().contains(entity) ? Resources.formatText("VantageDialog.Labels.MetadataPrompt", entity.getName()) : null;
		}

		try {
			final DescriptiveMetaData metaData = this.metadataReader.loadMetadataForContext((IoSource) this.items.first());

			if (metaData == null) {
				return null;
			}

			return (String) fieldMappers.get(entity).apply(metaData);

		} catch (Exception e) {
			log.error("Error obtaining descriptive metadata for item {} to generate prompt for {} field.", LogFormatter.describe((Object) this.items.first()), entity.getName(), e);
			return null;
		}

	}

	public DataStore getSettings() {
		return settings;
	}

	/**
	 * Builds a new set on every call from fifteen FrameRate values: six made from floats, eight
	 * constants and one more from a float, then wraps it read-only so callers cannot change it.
	 */
	SortedSet<FrameRate> getRatingValues() {
		// Ordered by IntRational::compareTo, so the set iterates by value whatever the order of
		// insertion, and equal values collapse into one entry.
		final SortedSet<FrameRate> ratingValues = Sets.newTreeSet(IntRational::compareTo);

		ratingValues.add(FrameRate.ofFloat(1.0f));
		ratingValues.add(FrameRate.ofFloat(3.0f));
		ratingValues.add(FrameRate.ofFloat(5.0f));
		ratingValues.add(FrameRate.ofFloat(10.0f));
		ratingValues.add(FrameRate.ofFloat(15.0f));
		ratingValues.add(FrameRate.ofFloat(20.0f));
		ratingValues.add(FrameRate.FILM_FPS_23_976);
		ratingValues.add(FrameRate.FPS_24);
		ratingValues.add(FrameRate.FPS_25);
		ratingValues.add(FrameRate.FPS_29_97);
		ratingValues.add(FrameRate.FPS_30);
		ratingValues.add(FrameRate.FPS_50);
		ratingValues.add(FrameRate.FPS_59_94);
		ratingValues.add(FrameRate.FPS_60);
		ratingValues.add(FrameRate.ofFloat(1000.0f));

		return Collections.unmodifiableSortedSet(ratingValues);
	}
}
