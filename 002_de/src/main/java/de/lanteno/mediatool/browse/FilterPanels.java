/*
 * Builds the controls of the browse filter rows. Each static factory wraps the given MediaFilter
 * in an AttachablePanel with a MigLayout, adds a label looked up from Resources, adds its input
 * controls, and registers listeners. Those listeners read the current values of all the row's
 * controls, call attach with a filter from a MediaFilter factory, and call detach when the input
 * is empty or cleared. Some factories select a combo entry or tick a checkbox only after the
 * listeners are added, so a listener runs once while the row is being built. Others set their
 * defaults first and attach nothing until the user acts.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.widgets.TimecodeField;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.AttachablePanel;
import de.lanteno.mediatool.filter.DateMatchMode;
import de.lanteno.mediatool.filter.FilterCategory;
import de.lanteno.mediatool.filter.FrameRateFilterPanel;
import de.lanteno.mediatool.filter.MediaFilter;
import de.lanteno.mediatool.filter.NumericMatchMode;
import de.lanteno.mediatool.filter.RatingLevel;
import de.lanteno.mediatool.filter.RatingMatchMode;
import de.lanteno.mediatool.filter.SizeMatchMode;
import de.lanteno.mediatool.filter.ViewerFilter;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.autocomplete.FloatTextField;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for the browse filter rows. Each method builds an AttachablePanel around the given
 * MediaFilter and wires its controls so that every change replaces that panel's filter.
 */
public class FilterPanels {

   /**
    * Static and shared by every row; only the duration listener writes to it, at debug level.
    */
   static Logger logger = LoggerFactory.getLogger(FilterPanels.class);


   /**
    * Size row with a match mode, a number and a unit (KILOBYTES, MEGABYTES or GIGABYTES). One
    * listener serves all three controls, so a change to any of them rebuilds the filter from the
    * current values of all three. Both combo defaults are set before the listeners are added, so
    * no filter is attached until the user acts.
    */
   public static AttachablePanel createSizeFilter(final MediaFilter measurable) {
      final AttachablePanel filterPanel = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), measurable);

      filterPanel.add(createLabel("BrowsePanel.Filters.Size.Labels.Size"));

      final JComboBox<SizeMatchMode> matchModeBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(SizeMatchMode.values())));
      matchModeBox.setSelectedItem(SizeMatchMode.GREATER);
      filterPanel.add(matchModeBox);

      final JTextField sizeField = new JTextField(10);
      filterPanel.add(sizeField);

      final List<ByteUnit> sizeFormatList = Lists.newArrayList(ByteUnit.KILOBYTES, ByteUnit.MEGABYTES, ByteUnit.GIGABYTES);

      final JComboBox<ByteUnit> sizeFormatBox
              = new JComboBox<>(new SingleSelectionListModel<>(sizeFormatList));
      sizeFormatBox.setSelectedItem(ByteUnit.MEGABYTES);
      filterPanel.add(sizeFormatBox);

      // Example: text "12.5", MEGABYTES and GREATER give newNumericFilter(12.5f, MEGABYTES,
      // GREATER). Empty text detaches. Text that Float.parseFloat rejects, such as "1,5", returns
      // without a change, so whatever filter was attached stays until the text parses again.
      final ActionListener sizeListener = (e) -> {
         final String text = sizeField.getText();
         if (text == null || text.isEmpty()) {
            filterPanel.detach();
            return;
         }
         float size;
         try {
            size = Float.parseFloat(text);
         } catch (Exception ex) {
            return;
         }
         filterPanel.attach(MediaFilter.newNumericFilter(size, (ByteUnit) sizeFormatBox.getSelectedItem(), (SizeMatchMode) matchModeBox.getSelectedItem()));
      };

      matchModeBox.addActionListener(sizeListener);

      // Typed text reaches the same listener through TextComponents.bindActionListener, with the
      // value 300 that every text field in this class passes.
      TextComponents.bindActionListener(sizeField, sizeListener, 300);
      sizeFormatBox.addActionListener(sizeListener);

      return filterPanel;
   }


   /**
    * Last-modified row with two layouts. WITHIN_LAST shows an amount field and an AgeUnit box, and
    * its cutoff is the current time minus that amount. EXACTLY, BEFORE and AFTER show a date
    * spinner and a time spinner, and their values are merged into one timestamp. Every control
    * feeds matchModeListener, which builds the Date and attaches newDateFilter with the mode. The
    * match-mode box also swaps which pair of controls is in the row.
    */
   public static AttachablePanel createDateFilter(final MediaFilter measurable) {
      final AttachablePanel petFilterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), measurable);

      petFilterPanel.add(createLabel("BrowsePanel.Filters.LastModifiedDate.Labels.LastModifiedTimestamp"));

      // Both spinners start at the current moment. The Calendar field sets what the spinner arrows
      // step by: one year for the date spinner and one minute for the time spinner.
      final SpinnerDateModel dateModel = new SpinnerDateModel(new Date(), null, null, Calendar.YEAR);
      final JSpinner dateSpinner = new JSpinner(dateModel);
      dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy"));

      final SpinnerDateModel timeModel = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
      final JSpinner timeSpinner = new JSpinner(timeModel);
      timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm"));

      // Holds the WITHIN_LAST amount, which is parsed as an int; it is in the row only in that
      // mode.
      final JTextField sizeField = new JTextField(5);

      final JComboBox<AgeUnit> timeUnitBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(AgeUnit.values())));
      timeUnitBox.setSelectedItem(AgeUnit.DAYS);

      final JComboBox<DateMatchMode> matchModeBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(DateMatchMode.values())));

      // Reads every control again on each call and never uses its event, so the spinners and the
      // mode box can call it directly with null or with their own event.
      final ActionListener matchModeListener = (e1) -> {
         final DateMatchMode matchMode = (DateMatchMode) matchModeBox.getSelectedItem();

         Date processedDate = null;
         final Date now = new Date();

         final Calendar cal = Calendar.getInstance();

         switch (matchMode) {
            case WITHIN_LAST:
               final String text = sizeField.getText();
               // Empty text detaches the filter. Text that Integer.parseInt rejects returns and
               // leaves the current filter attached.
               if (text == null || text.isEmpty()) {
                  petFilterPanel.detach();
                  return;
               }
               int age;

               try {
                  age = Integer.parseInt(text);
               } catch (Exception ex) {
                  return;
               }
               cal.setTime(now);

               final AgeUnit ageUnit = (AgeUnit) timeUnitBox.getSelectedItem();
               int unitCalType = 0;
               // Maps the unit to the Calendar field that add() moves back. Calendar.add carries
               // into larger fields, so subtracting DAY_OF_MONTH or HOUR_OF_DAY crosses month and
               // day boundaries. WEEK_OF_YEAR steps back whole weeks.
               switch (ageUnit) {
                  case YEARS:
                     unitCalType = Calendar.YEAR;
                     break;
                  case MONTHS:
                     unitCalType = Calendar.MONTH;
                     break;
                  case WEEKS:
                     unitCalType = Calendar.WEEK_OF_YEAR;
                     break;
                  case DAYS:
                     unitCalType = Calendar.DAY_OF_MONTH;
                     break;
                  case HOURS:
                     unitCalType = Calendar.HOUR_OF_DAY;
                     break;
                  case MINUTES:
                     unitCalType = Calendar.MINUTE;
                     break;
               }
               // Only the milliseconds are cleared; seconds are kept. Example: the current time 10
               // March 14:30:20.750 with amount 3 and DAYS gives 7 March 14:30:20.000. With 1 and
               // MONTHS, 31 March becomes the last day of February, because Calendar.add clamps
               // the day to the month.
               cal.set(Calendar.MILLISECOND, 0);
               cal.add(unitCalType, -age);
               processedDate = cal.getTime();
               break;
            case EXACTLY:
            case BEFORE:
            case AFTER:
               // date part from the date spinner, hour and minute from the time spinner
               cal.setTime((Date) dateSpinner.getValue());
               // The date spinner's value carries the time of day from when it was created, so
               // hour to millisecond are cleared first. Hour and minute are then taken from the
               // time spinner, and its date part is ignored. Example: date 5 June 09:12:44 and
               // time 18:07 give 5 June 18:07:00.000.
               cal.set(Calendar.HOUR_OF_DAY, 0);
               cal.set(Calendar.MINUTE, 0);
               cal.set(Calendar.SECOND, 0);
               cal.set(Calendar.MILLISECOND, 0);
               final Calendar timeCal = Calendar.getInstance();
               timeCal.setTime((Date) timeSpinner.getValue());
               cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
               cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
               processedDate = cal.getTime();
               break;
         }
         petFilterPanel.attach(MediaFilter.newDateFilter(processedDate, matchMode));
      };

      // Spinner changes rebuild the filter in every mode; in WITHIN_LAST the spinners are not in
      // the row, but the listener only reads the amount field and unit box.
      dateSpinner.addChangeListener((e) -> {
         matchModeListener.actionPerformed(null);
      });
      timeSpinner.addChangeListener((e) -> {
         matchModeListener.actionPerformed(null);
      });

      timeUnitBox.addActionListener(matchModeListener);

      TextComponents.bindActionListener(sizeField, matchModeListener, 300);

      // Removes the other layout's pair before adding this layout's pair. Container.remove ignores
      // a component that is not a child, so each pair appears at most once, after the mode box.
      // The filter is rebuilt after the swap.
      matchModeBox.addActionListener((e) -> {
         final DateMatchMode matchMode = (DateMatchMode) matchModeBox.getSelectedItem();
         switch (matchMode) {
            case EXACTLY:
            case BEFORE:
            case AFTER:
               petFilterPanel.remove(sizeField);
               petFilterPanel.remove(timeUnitBox);
               petFilterPanel.add(dateSpinner);
               petFilterPanel.add(timeSpinner);
               break;
            case WITHIN_LAST:
               petFilterPanel.remove(dateSpinner);
               petFilterPanel.remove(timeSpinner);
               petFilterPanel.add(sizeField);
               petFilterPanel.add(timeUnitBox);
               break;
         }
         petFilterPanel.doLayout();
         petFilterPanel.repaint();
         matchModeListener.actionPerformed(e);
      });

      // Added before the selection below, so the controls that the selection adds appear to the
      // right of the mode box.
      petFilterPanel.add(matchModeBox);

      // JComboBox.setSelectedItem fires an action event, so this runs the swap listener. The swap
      // adds the empty amount field and unit box, and the rebuild that follows detaches, so the
      // row starts without a filter.
      matchModeBox.setSelectedItem(DateMatchMode.WITHIN_LAST);

      return petFilterPanel;
   }

   /**
    * Two-level type row. The first combo lists FilterCategory.allCategories(). A category with
    * several ViewerFilter items gets a second combo of those items. A category with exactly one
    * item has that item attached directly. An empty category adds no second combo and attaches
    * nothing, so the previous filter stays attached.
    */
   public static AttachablePanel createTypeFilter(final MediaFilter filter) {

      final AttachablePanel typeFilterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      typeFilterPanel.add(createLabel("BrowsePanel.Filters.Type.Labels.TypeIs"));

      // main combo
      final JComboBox<FilterCategory> filterCategorySelectionCombo
              = new JComboBox<>(new SingleSelectionListModel<>(FilterCategory.allCategories()));
      typeFilterPanel.add(filterCategorySelectionCombo);


      // sub type combo
      filterCategorySelectionCombo.addActionListener((e) -> {

         // drop the sub type combo of the previous category
         if (typeFilterPanel.getComponentCount() > 2) {
            // Index 2 is the second combo, after the label at 0 and the category combo at 1.
            // Removing it keeps at most one second combo in the row.
            typeFilterPanel.remove(2);
         }
         final FilterCategory category = (FilterCategory) filterCategorySelectionCombo.getSelectedItem();
         final List<ViewerFilter> list = category.getItems();


         if (list.size() > 1) {
            final JComboBox<ViewerFilter> filterOptionSelectionCombo
                    = new JComboBox<>(new SingleSelectionListModel<>(list));
            filterOptionSelectionCombo.addActionListener((ev) -> {
               typeFilterPanel.attach(MediaFilter.newDelegatingFilter((ViewerFilter) filterOptionSelectionCombo.getSelectedItem()));
            });
            // Fires the listener above before the combo is added, so the first item of the new
            // category is attached right away.
            filterOptionSelectionCombo.setSelectedIndex(0);
            typeFilterPanel.add(filterOptionSelectionCombo);
         } else if (list.size() == 1) {
            typeFilterPanel.attach(MediaFilter.newDelegatingFilter(list.get(0)));
         }
         typeFilterPanel.doLayout();
         typeFilterPanel.revalidate();
      });

      // Fires the category listener once, so the first category, or its first item, is attached
      // when the row is built.
      filterCategorySelectionCombo.setSelectedIndex(0);
      return typeFilterPanel;
   }


   /**
    * Tag row. The combo lists the store's tags followed by two extra MediaItemId entries with the
    * localized "none" and "any" labels. TagSelectionListener tells these two entries apart from
    * real tags by reference.
    */
   public static AttachablePanel createTagFilter(final MediaFilter filter, final DescriptiveMetadataStore metadataStore) {

      final AttachablePanel tagFilterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      tagFilterPanel.add(createLabel("BrowsePanel.Filters.Tag.Labels.IsTaggedAs"));

      // main combo
      final List<MediaItemId> tags = metadataStore.getTags();
      final MediaItemId noneKey = new MediaItemId(Resources.getString("BrowsePanel.Filters.Tag.None"));
      // add is called on the very list getTags returned, so that list must accept additions.
      tags.add(noneKey);
      final MediaItemId anyKey = new MediaItemId(Resources.getString("BrowsePanel.Filters.Tag.Any"));
      tags.add(anyKey);

      final JComboBox<MediaItemId> tagCombo
              = new JComboBox<>(new SingleSelectionListModel<>(tags));
      tagFilterPanel.add(tagCombo);

      // Cleared before the listener is added, so no filter is attached until a tag is chosen.
      tagCombo.setSelectedIndex(-1);
      tagCombo.addActionListener(new TagSelectionListener(tagCombo, tagFilterPanel, noneKey, anyKey));

      return tagFilterPanel;
   }

   /**
    * Checkbox row. Each item event detaches and then attaches newFlagFilter with the checkbox
    * state. The "hmin 28" constraint gives the label a minimum height of 28.
    */
   public static AttachablePanel createMarkersFilter(final MediaFilter filter) {
      final AttachablePanel petFilterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      petFilterPanel.add(createLabel("BrowsePanel.Filters.MarkersSubclips.Labels.HasMarkersOrSubclips"), "hmin 28");

      final JCheckBox cb = new JCheckBox();
      petFilterPanel.add(cb);

      cb.addItemListener((e) -> {
         petFilterPanel.detach();
         petFilterPanel.attach(MediaFilter.newFlagFilter(cb.isSelected()));
      });
      // Ticking the box after the listener is added fires an item event, so the row starts with
      // newFlagFilter(true) attached.
      cb.setSelected(true);

      return petFilterPanel;
   }

   /**
    * Same wiring as the markers row, but it attaches newInverseFlagFilter with the checkbox state.
    * The box is ticked after the listener is added, so newInverseFlagFilter(true) is attached at
    * build time.
    */
   public static AttachablePanel createInOutFilter(final MediaFilter filter) {
      final AttachablePanel petFilterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      petFilterPanel.add(createLabel("BrowsePanel.Filters.InOrOutPoint.Labels.HasInOrOutSet"), "hmin 28");

      final JCheckBox cb = new JCheckBox();
      petFilterPanel.add(cb);

      cb.addItemListener((e) -> {
         petFilterPanel.detach();
         petFilterPanel.attach(MediaFilter.newInverseFlagFilter(cb.isSelected()));
      });
      cb.setSelected(true);

      return petFilterPanel;
   }

   /**
    * Both combos share one listener, which pairs the current mode with the current level; a null
    * level returns without a change. The defaults AT_LEAST and UNRATED are set before the
    * listeners are added, so nothing is attached until a combo changes.
    */
   public static AttachablePanel createRatingFilter(final MediaFilter measurable) {
      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]", ""), measurable);

      filterPanel.add(createLabel("BrowsePanel.Filters.Rating.Labels.Rating"));

      final JComboBox<RatingMatchMode> matchModeBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(RatingMatchMode.values())));
      matchModeBox.setSelectedItem(RatingMatchMode.AT_LEAST);
      filterPanel.add(matchModeBox);

      final JComboBox<RatingLevel> levelBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(RatingLevel.values())));
      levelBox.setSelectedItem(RatingLevel.UNRATED);
      filterPanel.add(levelBox);

      final ActionListener ratingListener = (e) -> {
         final RatingMatchMode mode = (RatingMatchMode) matchModeBox.getSelectedItem();
         final RatingLevel level = (RatingLevel) levelBox.getSelectedItem();
         if (level == null) {
            return;
         }
         filterPanel.attach(MediaFilter.newPairFilter(mode, level));
      };

      matchModeBox.addActionListener(ratingListener);
      levelBox.addActionListener(ratingListener);

      return filterPanel;
   }

   /**
    * Duration row. Empty text in the timecode field detaches. Otherwise the field's getValue
    * result is widened to double and attached through newScaledDoubleFilter with the chosen
    * NumericMatchMode. An exception from getValue returns and keeps the current filter. Nothing is
    * attached at build time.
    */
   public static AttachablePanel createDurationFilter(final MediaFilter measurable) {

      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), measurable);

      filterPanel.add(createLabel("BrowsePanel.Filters.Duration.Labels.Duration"));
      final JComboBox<NumericMatchMode> matchModeBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(NumericMatchMode.values())));
      matchModeBox.setSelectedItem(NumericMatchMode.AT_LEAST);
      filterPanel.add(matchModeBox);

      final TimecodeField durationTextField = new TimecodeField(0L, TimeBase.of(1L, 1L), false);
      filterPanel.add(durationTextField, new CC().width("60"));
      filterPanel.add(new JLabel("hh:mm:ss"));


      final ActionListener listener = (e) -> {

         final String text = durationTextField.getText();
         if (text == null || text.isEmpty()) {
            filterPanel.detach();
            return;
         }
         double duration;
         try {
            // Incomplete input gives the field's last valid value.
            duration = durationTextField.getValue();
         } catch (Exception ex) {
            return;
         }

         final NumericMatchMode matchMode = (NumericMatchMode) matchModeBox.getSelectedItem();
         logger.debug("setting duration filter to {} {}", matchMode, duration);
         filterPanel.attach(MediaFilter.newScaledDoubleFilter(duration, matchMode));
      };
      matchModeBox.addActionListener(listener);
      TextComponents.bindActionListener(durationTextField, listener, 300);

      return filterPanel;
   }

   public static AttachablePanel createStartTimeFilter(final MediaFilter measurable) {

      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), measurable);

      filterPanel.add(createLabel("BrowsePanel.Filters.StartTime.Labels.StartTime"));
      final JComboBox<NumericMatchMode> matchModeBox
              = new JComboBox<>(new SingleSelectionListModel<>(Arrays.asList(NumericMatchMode.values())));
      matchModeBox.setSelectedItem(NumericMatchMode.AT_LEAST);
      filterPanel.add(matchModeBox);

      final FloatTextField decimalTextField = new FloatTextField(5);
      filterPanel.add(decimalTextField, new CC().width("60"));
      filterPanel.add(new JLabel(Resources.getString("BrowsePanel.Filters.StartTime.Labels.Seconds")));


      // Listens to the field's "value" property instead of its text, so only value changes reach
      // it. A null value detaches. The mode box calls this same listener with a null event, which
      // the listener does not read.
      final PropertyChangeListener startTimeListener = (value) -> {

         final Float timeSeconds = decimalTextField.getValue();
         if (timeSeconds == null) {
            filterPanel.detach();
            return;
         }
         final NumericMatchMode matchMode = (NumericMatchMode) matchModeBox.getSelectedItem();
         // The Float is unboxed to float before it is passed to newExactDoubleFilter.
         filterPanel.attach(MediaFilter.newExactDoubleFilter(timeSeconds.floatValue(), matchMode));
      };
      decimalTextField.addPropertyChangeListener("value", startTimeListener);
      matchModeBox.addActionListener((e) -> startTimeListener.propertyChange(null));

      return filterPanel;
   }

   /**
    * Resolution row that attaches newStreamFilter with the chosen entry and IS; only a null
    * selection detaches. The placeholder at index 0 also attaches a filter with that placeholder
    * as its value.
    */
   public static AttachablePanel createResolutionFilter(final MediaFilter measurable) {
      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), measurable);

      filterPanel.add(createLabel("BrowsePanel.Filters.Resolution.Labels.DisplayResolution"));

      // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the add
      // at index 0 below would throw on it.
      final List<Resolution> resolutions = new ArrayList<>(Arrays.asList(Resolution.commonResolutions()));
      // placeholder entry, rendered as "any"
      final Resolution any = Resolution.of(-1, -1);
      resolutions.add(0, any);


      final JComboBox<Resolution> resCombo
              = new JComboBox<>(new SingleSelectionListModel<>(resolutions));
      filterPanel.add(resCombo);

      // Selected before the listener is added, so nothing is attached until the user picks an
      // entry.
      resCombo.setSelectedIndex(0);
      resCombo.setRenderer(ListRenderers.withValueMapper(value -> {
         // Identity check, so only this placeholder object shows the localized "any" text; every
         // other entry is passed on to be rendered as itself.
         if (any == value) {
            return Resources.getString("BrowsePanel.Filters.Resolution.Any");
         }
         return value;
      }));
      resCombo.addActionListener((e) -> {

         final Resolution res = (Resolution) resCombo.getSelectedItem();
         if (res == null) {
            filterPanel.detach();
            return;
         }

         filterPanel.attach(MediaFilter.newStreamFilter(res, NumericMatchMode.IS));
      });

      return filterPanel;
   }

   /**
    * Adds no controls here; the whole row is a FrameRateFilterPanel built around the given filter.
    */
   public static AttachablePanel createEmptyFilter(final MediaFilter measurable) {
      return new FrameRateFilterPanel(measurable);
   }

   /**
    * Lists Codec2.getVideoCodecs() with nothing selected. Choosing a codec attaches
    * newMediaTimeFilter with that codec and IS, and a null selection detaches.
    */
   public static AttachablePanel createVideoCodecFilter(final MediaFilter filter) {

      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      filterPanel.add(createLabel("BrowsePanel.Filters.VideoCodec.Labels.HasVideoEncodedAs"));

      // main combo
      final JComboBox<VideoCodec> codecCombo
              = new JComboBox<>(new SingleSelectionListModel<>(Codec2.getVideoCodecs()));
      filterPanel.add(codecCombo);

      codecCombo.setSelectedIndex(-1);
      codecCombo.addActionListener((e) -> {
         final VideoCodec codec = (VideoCodec) codecCombo.getSelectedItem();
         if (codec == null) {
            filterPanel.detach();
            return;
         }

         filterPanel.attach(MediaFilter.newMediaTimeFilter(codec, NumericMatchMode.IS));
      });

      return filterPanel;
   }

   /**
    * Audio codec row. Choosing a codec attaches newContainerFilter with that codec and IS. The
    * list starts with nothing selected.
    */
   public static AttachablePanel createAudioCodecFilter(final MediaFilter filter) {

      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      filterPanel.add(createLabel("BrowsePanel.Filters.AudioCodec.Labels.HasAudioEncodedAs"));

      // main combo
      List<StreamCodec> codecsList = new ArrayList<>();
      // A single PCM entry replaces the PCM codecs, which are dropped from the list below (the
      // filter counts any two PCM codecs as equal). The other codecs are kept.
      codecsList.add(StreamCodec.PCM);
      Iterables.addAll(codecsList, Iterables.filter(Codec2.getAudioCodecs(), new Predicate<StreamCodec>() {
         @Override
         public boolean apply(final StreamCodec encoder) {
            return !encoder.isPcm();
         }
      }));
      // CodecNameComparator casts each entry to Codec2 and compares names ignoring case. The PCM
      // entry therefore lands in name order, not first. Example: "opus", "AAC" and "PCM" sort as
      // AAC, opus, PCM.
      Collections.sort(codecsList, new CodecNameComparator());
      final JComboBox<StreamCodec> codecCombo
              = new JComboBox<>(new SingleSelectionListModel<>(codecsList));
      filterPanel.add(codecCombo);

      codecCombo.setSelectedIndex(-1);
      codecCombo.addActionListener((e) -> {
         final StreamCodec codec = (StreamCodec) codecCombo.getSelectedItem();
         if (codec == null) {
            filterPanel.detach();
         }
         filterPanel.attach(MediaFilter.newContainerFilter(codec, NumericMatchMode.IS));
      });

      return filterPanel;
   }

   /**
    * Lists every PixelFormat value with nothing selected. Choosing one attaches newCodecFilter
    * with it and IS, and a null selection detaches.
    */
   public static AttachablePanel createPixelFormatFilter(final MediaFilter filter) {

      final AttachablePanel filterPanel
              = new AttachablePanel(new MigLayout("insets 0", "[]10[]10[]10[]", ""), filter);

      filterPanel.add(createLabel("BrowsePanel.Filters.PixelFormat.Labels.PixelFormat"));

      // main combo
      final JComboBox<PixelFormat> codecCombo
              = new JComboBox<>(new SingleSelectionListModel<>(PixelFormat.values()));
      filterPanel.add(codecCombo);

      codecCombo.setSelectedIndex(-1);
      codecCombo.addActionListener((e) -> {
         final PixelFormat format = (PixelFormat) codecCombo.getSelectedItem();
         if (format == null) {
            filterPanel.detach();
            return;
         }

         filterPanel.attach(MediaFilter.newCodecFilter(format, NumericMatchMode.IS));
      });

      return filterPanel;
   }

   /**
    * Every row label comes through here, so each text is looked up in Resources by its key.
    */
   private static JLabel createLabel(final String key) {
      return new JLabel(Resources.getString(key));
   }


}
