/*
 * Builds a rounded, translucent window that shows a welcome page first and, once the user
 * proceeds, a horizontal strip of tutorial slides moved by an animator. The constructor loads the
 * fonts, builds the header close button, the footer dot area and a center panel without a layout
 * manager, creates one slide per screen name listed in a resource string, and then shows the
 * welcome page. Page buttons, dot buttons and the three keyboard actions all route into close,
 * next, previous and showSlide, which share the mode and currentSlide state. Each screen change is
 * reported to the analytics tracker, and close unregisters the listener placed on the owner before
 * disposing.
 */
package de.lanteno.mediatool.onboarding;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.LineSeparators;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.mediatool.menu.BrowseLinkAction;
import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.shortcuts.format.HtmlFormatter;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconName;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.RoundedWindow;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.animation.Animator;
import de.lanteno.swing.animation.Easing;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingWindow extends RoundedWindow
{
	//
	// Constants
	//

	private static final Logger LOG = LoggerFactory.getLogger(OnboardingWindow.class);

	private static final String RESOURCE_PATH = "de/lanteno/mediatool/onboarding/";

	private static final int SLIDE_HEIGHT = DpiScaler.scale(420);
	private static final int FOOTER_HEIGHT = DpiScaler.scale(60);
	private static final int HEADER_HEIGHT = DpiScaler.scale(50);

	/**
	 * The window is one slide wide, and its height stacks the slide, header and footer: before DPI
	 * scaling that is 420 + 50 + 60 = 530.
	 */
	private static final Dimension SLIDE_SIZE = new Dimension(DpiScaler.scale(960), SLIDE_HEIGHT + HEADER_HEIGHT +
			FOOTER_HEIGHT);

	/**
	 * Maximum width of the headline, body and hint HTML; the wide value is used only on the video
	 * slide.
	 */
	private static final int NARROW_TEXT_WIDTH = DpiScaler.scale(370);
	private static final int WIDE_TEXT_WIDTH = DpiScaler.scale(490);


	//
	// Fields
	//

	private final AnalyticsTracker tracker;
	/**
	 * Drives the horizontal offset of slidesPanel in slide units, so a value of 1.0 brings the
	 * second slide into view.
	 */
	private final Animator animator;
	/**
	 * Slide pages in display order; their indexes match the dot buttons and currentSlide.
	 */
	private final ArrayList<JPanel> slides;

	private final Font buttonFont;
	private final Font titleFont;
	private final Font bodyFont;

	/**
	 * Vertical gaps placed between headline and text, and between text and hint, in each page's
	 * row constraints.
	 */
	private final int titleGap;
	private final int bodyGap;

	/**
	 * Holds one toggle button per slide once the slider is shown; it stays empty on the welcome
	 * page.
	 */
	private final JPanel dotsPanel;
	/**
	 * Strip inside the layout-less center panel; it holds the welcome page first and later all
	 * slides side by side, and is moved by changing its location.
	 */
	private final JPanel slidesPanel;

	/**
	 * Filled by showSlider in slide order so that button i stands for slide i; showSlide keeps
	 * exactly the current one selected.
	 */
	private final List<JToggleButton> toggleButtons = new ArrayList<>();

	private final ClassLoader resourceLoader;
	/**
	 * Listener registered on the parent window; it is null when no parent was given, and close
	 * checks for that before unregistering.
	 */
	private final WindowAdapter windowListener;

	private static final String WINDOW_NAME = "Onboarding Window";

	/**
	 * Starts at 0, so the first dot is selected when the slider opens and the first next moves to
	 * index 1.
	 */
	private int currentSlide = 0;
	/**
	 * Null only until the constructor calls showMainScreen; next and previous do nothing unless
	 * the mode matches the one they test.
	 */
	private OnboardingMode mode = null;


	//
	// Constructors
	//

	/**
	 * Creates a new Onboarding window.
	 * <p>
	 * Don't forget to show() the window.
	 *
	 * @param parent  The owner window. Activating it brings this window to front, closing it closes this window.
	 * @param tracker The usage tracker.
	 */
	public OnboardingWindow(final Window parent, final AnalyticsTracker tracker)
	{
		super(parent, new Color(30, 30, 30, 240), DpiScaler.scale(20), 0, false);

		this.tracker = tracker;
		this.resourceLoader = OnboardingWindow.class.getClassLoader();

		setFocusableWindowState(true);
		setType(Type.UTILITY);
		// The system close button is ignored so that closing goes through close, which also
		// removes the listener from the parent.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Only a parent window can forward activation and closing events to this window; without
		// one the field stays null.
		if (parent != null)
		{
			windowListener = new OnboardingWindowListener(this);
			parent.addWindowListener(windowListener);
		}
		else
		{
			windowListener = null;
		}

		// Any default language other than English counts as localized and gets slightly smaller
		// fonts and gaps, for example titles at 29 instead of 32 before scaling.
		final boolean localized = !"en".equalsIgnoreCase(Locale.getDefault().getLanguage());
		titleFont = loadFont("apercu_medium_pro.otf", TextAttribute.WEIGHT_MEDIUM.floatValue())
				.deriveFont(DpiScaler.scale(localized ? 29f : 32f));
		bodyFont = loadFont("apercu_light_pro.otf", TextAttribute.WEIGHT_LIGHT.floatValue())
				.deriveFont(DpiScaler.scale(localized ? 17f : 19f));
		// The button font reuses the medium-weight title face at the body size.
		buttonFont = titleFont.deriveFont(DpiScaler.scale(localized ? 17f : 19f));

		titleGap = DpiScaler.scale(localized ? 27 : 30);
		bodyGap = DpiScaler.scale(localized ? 18 : 20);

		final Container content = getContentPane();
		content.setLayout(new BorderLayout(0, 0));

		// region "header"
		final JPanel headerPanel = new JPanel(new MigLayout(DpiScaler.insets(0, 30, 0, 30) + ", hmin " +
				HEADER_HEIGHT +
				", fill", "push[]"));
		// The column constraint push[] pushes the single close button to the right edge; the panel
		// is transparent so the rounded background shows through.
		headerPanel.setOpaque(false);
		content.add(headerPanel, BorderLayout.NORTH);

		// region close button
		final JButton close = new JButton(SwingResources.getIcon(IconName.X.onHoverStart(), Size.X_LARGE, Color.WHITE));
		close.setFocusable(false);
		StyleClasses.addStyleClasses(close, StyleClass.NAKED);
		// Clicking the X calls close rather than dispose, so the parent listener is removed as
		// well.
		close.addActionListener(e -> close());
		headerPanel.add(close, "pushy, ay bottom, ax right");
		// endregion close button

		// endregion "header"


		// region footer
		final JPanel footerPanel = new JPanel(new MigLayout(DpiScaler.insets(0, 30, 0, 30) + ", hmin " +
				FOOTER_HEIGHT +
				", fill", "push[]push", "push[]push"));
		// The push gaps on every side center the dots panel within the footer.
		footerPanel.setOpaque(false);
		content.add(footerPanel, BorderLayout.SOUTH);

		// region dots panel
		dotsPanel = new JPanel(new MigLayout("insets 0"));
		dotsPanel.setOpaque(false);
		footerPanel.add(dotsPanel);

		//endregion dots panel

		// endregion footer


		// region center

		final JPanel centerPanel = new JPanel(null);
		// With no layout manager, slidesPanel is placed by explicit bounds and can be shifted left
		// beyond the visible area during the animation.
		centerPanel.setOpaque(false);
		centerPanel.setSize(new Dimension(SLIDE_SIZE.width, SLIDE_HEIGHT));
		content.add(centerPanel, BorderLayout.CENTER);


		// region slides

		slides = new ArrayList<>();
		// The resource holds a comma-separated list of screen names, and the split pattern also
		// drops whitespace around the commas, so "drilldown , video" yields two names. A null or
		// empty value leaves the list of slides empty.
		final String screens = Resources.findString("de.lanteno.mediatool.onboarding.gettingStarted.screens");
		if (!Strings.isNullOrEmpty(screens))
		{
			final String[] split = screens.split("\\s*,\\s*");
			for (int i = 0; i < split.length; i++)
			{
				// Only the final name is built as the last slide, which decides which buttons it
				// gets.
				slides.add(createSlide(split[i], i == split.length - 1));
			}
		}
		// One row with one column per slide, so the strip is as wide as all the slides together.
		slidesPanel = new JPanel(new GridLayout(1, slides.size(), 0, 0));
		slidesPanel.setOpaque(false);
		centerPanel.add(slidesPanel);

		// endregion slides


		// endregion center


		setSize(SLIDE_SIZE);
		// A null argument centers the window on the screen.
		setLocationRelativeTo(null);

		// Use double as target property.
		animator = new Animator(0d, 300, Easing.smoothStep, (Double progress) -> {
			LOG.debug("animation progress {}", progress);
			// Each unit of progress shifts the strip one slide width to the left; for example, 2.0
			// places it at minus twice the slide width, which shows the third slide.
			slidesPanel.setLocation((int) Math.round(-SLIDE_SIZE.width * progress), 0);
			slidesPanel.repaint();
		});

		// Registers the three actions on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
		// so their bindings work while focus is anywhere inside it.
		ContextMenuBuilder.forComponent((JComponent) getContentPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		                .add("CloseDialog", new de.lanteno.mediatool.onboarding.CloseAction(this))
		                .add("SlideshowNext", new de.lanteno.mediatool.onboarding.NextSlideAction(this))
		                .add("SlideshowPrevious", new de.lanteno.mediatool.onboarding.PreviousSlideAction(this))
		                .install();

		// Runs last because it needs slidesPanel to exist and sets mode to MAIN, which next relies
		// on.
		showMainScreen();
	}


	//
	// Private
	//

	@SuppressWarnings("HardcodedFileSeparator")
	private Font loadFont(final String fileName, final float weight)
	{
		// Font.deriveFont takes a map of attributes; the requested weight is applied to the loaded
		// font and to the regular fallback font.
		final Map attributes = new HashMap();
		attributes.put(TextAttribute.WEIGHT, weight);

		final InputStream inputStream;
		try
		{
			// Exceptions thrown by the class loader are caught and replaced by the regular theme
			// font with the requested weight.
			inputStream = resourceLoader.getResourceAsStream(RESOURCE_PATH + fileName);
		}
		catch (Exception e)
		{
			LOG.warn("Couldn't load font {}", fileName);
			return ThemeConstants.FONT_REGULAR.deriveFont(attributes);
		}

		// A missing resource yields null rather than an exception, so it needs its own fallback.
		if (inputStream == null)
		{
			return ThemeConstants.FONT_REGULAR.deriveFont(attributes);
		}

		// try-with-resources closes the stream after reading, whether or not font creation
		// succeeds.
		try (InputStream autoCloseInputStream = inputStream)
		{
			final Font font = Font.createFont(Font.TRUETYPE_FONT, inputStream).deriveFont(attributes);
			final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// Registering makes the font known to the graphics environment by its family name, not
			// only through this Font object.
			ge.registerFont(font);
			return font;
		}
		catch (FontFormatException | IOException e)
		{
			LOG.warn("Can't load font", e);
			// Malformed or unreadable font data falls back to the bold theme font.
			return ThemeConstants.FONT_BOLD;
		}
	}


	/**
	 * Shows the onboarding main screen with a "get started" button to proceed to the slider.
	 */
	@SuppressWarnings("ObjectAllocationInLoop")
	private void showMainScreen()
	{
		// The mode is set first so that the next call to next knows the welcome page is showing.
		mode = OnboardingMode.MAIN;

		// The welcome page has no hint, a get-started button and no second link.
		slidesPanel.add(createPage("main.png",
		                           Resources.getText("OnboardingWindow.Main.Headline"),
		                           Resources.getText("OnboardingWindow.Main.Text"),
		                           null,
		                           OnboardingButton.GET_STARTED,
		                           null,
		                           false,
		                           false));

		// The center panel has no layout manager, so the strip must be resized by hand to its
		// preferred size whenever its content changes.
		slidesPanel.invalidate();
		final Dimension size = slidesPanel.getPreferredSize();
		slidesPanel.setBounds(0, 0, size.width, size.height);

		// The welcome page is reported under the plain window name.
		tracker.trackScreenView(WINDOW_NAME);
	}


	/**
	 * Shows the onboarding slider. Replaces the main screen with all slides and adds one dot button per slide.
	 */
	@SuppressWarnings("ObjectAllocationInLoop")
	private void showSlider()
	{
		mode = OnboardingMode.SLIDER;

		// Removing everything drops the welcome page, so only the slides remain in the grid.
		slidesPanel.removeAll();

		for (int i = 0; i < slides.size(); i++)
		{
			final JPanel slide = slides.get(i);

			slidesPanel.add(slide);
			// Dots are added in slide order, so toggleButtons and slides share their indexes.
			final JToggleButton dot = createDotButton(i);
			toggleButtons.add(dot);
			dotsPanel.add(dot);
		}

		slidesPanel.invalidate();

		// Size the strip of slides to its preferred size
		final Dimension size = slidesPanel.getPreferredSize();
		slidesPanel.setBounds(0, 0, size.width, size.height);

		// Reports the window name joined with the first slide's panel name.
		tracker.trackScreenView(WINDOW_NAME + " - " + slides.get(0).getName());
	}


	@Nonnull
	private JToggleButton createDotButton(final int i)
	{
		final JToggleButton button = new JToggleButton(SwingResources.getIcon(IconName.CIRCLE_EXACT.onHoverStart(),
		                                                                         Size.SMALL,
		                                                                         Color.WHITE));
		button.setFocusable(false);
		// Only the dot for the slide in view starts selected, which is index 0 when the slider
		// first opens.
		button.setSelected(currentSlide == i);
		StyleClasses.addStyleClasses(button, StyleClass.NAKED);
		// Each dot captures its own index and jumps straight to that slide.
		button.addActionListener(e -> showSlide(i));
		return button;
	}


	private JPanel createSlide(@Nonnull final String screenName, final boolean last)
	{
		String imageName;
		String headline;
		String text;
		String hint;
		// The video screen differs from the others: it uses the wide text width, and as the last
		// slide it gets a watch button together with a close link.
		final boolean video = "video".equalsIgnoreCase(screenName);

		if ("drilldown".equalsIgnoreCase(screenName))
		{
			imageName = "drilldown.gif";
			headline = Resources.getText("OnboardingWindow.Drilldown.Headline");
			text = Resources.getText("OnboardingWindow.Drilldown.Text");
			// Hints embed the keyboard shortcuts of named actions, which shortcutHtml renders as
			// HTML.
			hint = Resources.formatText("OnboardingWindow.Drilldown.Hint", shortcutHtml("ToggleDrilldown"));
		}
		else if ("metadata".equalsIgnoreCase(screenName))
		{
			imageName = "metadata.gif";
			headline = Resources.getText("OnboardingWindow.Metadata.Headline");
			text = Resources.getText("OnboardingWindow.Metadata.Text");
			hint = Resources.formatText("OnboardingWindow.Metadata.Hint",
			                        shortcutHtml("MetadataRating1"),
			                        shortcutHtml("MetadataRating5"),
			                        shortcutHtml("MetadataRatingReject"));
		}
		else if ("annotate".equalsIgnoreCase(screenName))
		{
			imageName = "annotate.gif";
			headline = Resources.getText("OnboardingWindow.Annotate.Headline");
			text = Resources.getText("OnboardingWindow.Annotate.Text");
			hint = Resources.formatText("OnboardingWindow.Annotate.Hint",
			                        shortcutHtml("PlayerCreateOrEditMarker"),
			                        shortcutHtml("PlayerSetInPoint"),
			                        shortcutHtml("PlayerSetOutPoint"),
			                        shortcutHtml("PlayerCreateSubclipOrEdit"));
		}
		else if ("editing".equalsIgnoreCase(screenName))
		{
			imageName = "editing.gif";
			headline = Resources.getText("OnboardingWindow.Editing.Headline");
			text = Resources.getText("OnboardingWindow.Editing.Text");
			hint = Resources.getText("OnboardingWindow.Editing.Hint");
		}
		else if (video)
		{
			imageName = "video.png";
			headline = Resources.getText("OnboardingWindow.Video.Headline");
			text = Resources.getText("OnboardingWindow.Video.Text");
			hint = Resources.getText("OnboardingWindow.Video.Hint");
		}
		else
		{
			// Names are matched case-insensitively against the five handled screens; any other
			// name throws out of the constructor.
			throw new IllegalArgumentException("Unknown screen name " + screenName);
		}

		// A slide that is not last gets Next; a last slide other than video gets Close; a last
		// video slide gets Watch plus a Close link.
		final JPanel panel = createPage(imageName,
		                                headline,
		                                text,
		                                hint,
		                                last
				                                ?
				                                video ? OnboardingButton.WATCH : OnboardingButton.CLOSE
				                                :
				                                OnboardingButton.NEXT,
		                                (last && video) ? OnboardingButton.CLOSE : null,
		                                video,
		                                last);
		// This panel name is what the tracker reports when the slide is shown.
		panel.setName(LineSeparators.normalize(screenName));
		return panel;
	}


	@Nonnull
	private String shortcutHtml(final String actionName)
	{
		// The shortcut text is formatted in the body font so that it matches the surrounding hint
		// text.
		return HtmlFormatter.format(actionName, bodyFont);
	}


	/**
	 * @param wide True to use more space for the page content.
	 */
	private JPanel createPage(@Nonnull final String image,
	                          @Nonnull final String headline,
	                          @Nonnull final String text,
	                          @Nullable final String hint,
	                          @Nonnull final OnboardingButton button,
	                          @Nullable final OnboardingButton link,
	                          final boolean wide,
	                          final boolean last)
	{
		// Each page has the fixed slide width and height, an image column, and a content column
		// that fills the remaining space.
		final JPanel page = new JPanel(new MigLayout("insets 0, w " + SLIDE_SIZE.width + ", h " + SLIDE_HEIGHT,
		                                             "0[]0[push,fill]0",
		                                             "fill,grow"));
		page.setOpaque(false);

		// The rows are headline, text, an optional hint, and then a push gap that keeps the button
		// row at the bottom; the gap sizes come from titleGap and bodyGap.
		final JPanel content = new JPanel(new MigLayout(DpiScaler.insets(30, 60, 30, 30) + ", wrap 1, fill",
		                                                "[]",
		                                                hint == null
				                                                ? "[]" + titleGap + "[]push[]"
				                                                : "[]" + titleGap + "[]" + bodyGap + "[]push[]"));
		content.setOpaque(false);

		JLabel imageLabel;
		try
		{
			if (DpiScaler.scaleFactor() > 1.0f)
			{
				String imageExt = FileUtils.getExtension(image);
				String imageOnePx = FileUtils.removeExtension(image);
				String imageRetinaPath = RESOURCE_PATH + imageOnePx + "@2x" + "." + imageExt;

				Toolkit imageToolkit = Toolkit.getDefaultToolkit();
				Image retinaImage = imageToolkit.getImage(resourceLoader.getResource(imageRetinaPath));
				ImageIcon icon = new ImageIcon(retinaImage);

				int halfWidth = DpiScaler.scale(icon.getIconWidth()) / 2;
				int halfHeight = DpiScaler.scale(icon.getIconHeight()) / 2;
				// GIF images are scaled with SCALE_DEFAULT and all other images with SCALE_SMOOTH.
				Image scaledImage = icon.getImage().getScaledInstance(halfWidth, halfHeight, "gif".equalsIgnoreCase(imageExt) ? Image.SCALE_DEFAULT : Image.SCALE_SMOOTH);
				icon.setImage(scaledImage);
				imageLabel = new JLabel(icon);
			}
			else
			{
				Toolkit imageToolkit = Toolkit.getDefaultToolkit();
				Image image1px = imageToolkit.getImage(resourceLoader.getResource(RESOURCE_PATH + image));
				ImageIcon icon = new ImageIcon(image1px);
				imageLabel = new JLabel(icon);
			}
		}
		catch (Exception ex)
		{
			// Any exception while loading leaves an empty label, so the page is still built.
			LOG.warn("Couldn't load image {}", image);
			imageLabel = new JLabel("");
		}
		StyleClasses.addStyleClasses(imageLabel, StyleClass.LABEL_NO_INSETS);
		imageLabel.setOpaque(false);
		imageLabel.setHorizontalAlignment(SwingConstants.LEFT);

		// Headline, text and hint are wrapped as HTML in the given font and color, limited to the
		// narrow or wide text width.
		final JLabel headlineLabel = new JLabel(UI.toHtmlWithFont(headline,
		                                                          titleFont,
		                                                          Color.WHITE,
		                                                          wide ? WIDE_TEXT_WIDTH : NARROW_TEXT_WIDTH));
		headlineLabel.setFont(titleFont);
		content.add(headlineLabel);

		final JLabel textLabel = new JLabel(UI.toHtmlWithFont(text,
		                                                      bodyFont,
		                                                      Color.WHITE,
		                                                      wide ? WIDE_TEXT_WIDTH : NARROW_TEXT_WIDTH));
		textLabel.setFont(bodyFont);
		content.add(textLabel);

		if (hint != null)
		{
			final JLabel hintLabel = new JLabel(UI.toHtmlWithFont(hint,
			                                                      bodyFont,
			                                                      ThemeConstants.LIGHT_GRAY_MEDIUM,
			                                                      wide ? WIDE_TEXT_WIDTH : NARROW_TEXT_WIDTH));
			hintLabel.setFont(bodyFont);
			content.add(hintLabel);
		}

		final JButton buttonButton = new JButton(buttonLabel(button));
		buttonButton.setFont(buttonFont);
		StyleClasses.addStyleClasses(buttonButton, StyleClass.CI_BUTTON, StyleClass.SIZE_LARGE, StyleClass.EMPHASIZED);
		// Only Next buttons get the NEXT style class.
		if (button == OnboardingButton.NEXT)
		{
			StyleClasses.addStyleClasses(buttonButton, StyleClass.NEXT);
		}
		buttonButton.addActionListener(e -> handleButton(button, e));
		// "split" makes the link button that follows share this cell, so both buttons sit on the
		// same row.
		content.add(buttonButton, link != null ? "split" : "");

		if (link != null)
		{
			final JButton linkButton = new JButton(buttonLabel(link));
			linkButton.setFont(buttonFont);
			StyleClasses.addStyleClasses(linkButton, StyleClass.CI_BUTTON, StyleClass.SIZE_LARGE, StyleClass.NAKED);
			// createSlide passes a link only for a last video slide, so on that slide the link is
			// emphasized as well.
			if (last)
			{
				StyleClasses.addStyleClasses(linkButton, StyleClass.EMPHASIZED);
			}
			linkButton.addActionListener(e -> handleButton(link, e));
			content.add(linkButton);
		}

		// The fixed and minimum sizes keep each page exactly one slide wide, which matches the
		// step the animator offset uses.
		page.setSize(SLIDE_SIZE.width, SLIDE_HEIGHT);
		page.setMinimumSize(new Dimension(SLIDE_SIZE.width, SLIDE_HEIGHT));

		page.add(imageLabel, "ay center");
		page.add(content, "ax left");
		return page;
	}


	private void handleButton(final OnboardingButton button, final ActionEvent actionEvent)
	{
		// Only buttons that have a label are sent to the tracker.
		if (button.hasLabel())
		{
			tracker.trackEvent(button.getLabel(), WINDOW_NAME, button.getTrackingName());
		}

		switch (button)
		{
			case CLOSE:
				close();
				break;

			case WATCH:
				// Opens the video URL from the service configuration; the onboarding window stays
				// open.
				new BrowseLinkAction(ServiceUrls.getInstance().getVideoUrl(), null).actionPerformed(actionEvent);
				break;

			case NEXT:
			// Both buttons call next, which opens the slider from the welcome page and otherwise
			// moves one slide forward.
			case GET_STARTED:
				next();
				break;
		}
	}


	private String buttonLabel(@Nonnull final OnboardingButton button)
	{
		switch (button)
		{
			case CLOSE:
				return Resources.getText("Actions.Close");

			case WATCH:
				return Resources.getText("OnboardingWindow.Actions.WatchVideo");

			case GET_STARTED:
				return Resources.getText("OnboardingWindow.Actions.GetStarted");

			// The default case supplies the label for NEXT.
			default:
				return Resources.getText("Actions.Next");
		}
	}


	//
	// Actions
	//

	/**
	 * Action: Close the Onboarding window.
	 */
	final void close()
	{
		LOG.debug("Closing onboarding window");

		if (windowListener != null)
		{
			// The listener exists only when a parent was passed, so the owner is the window it was
			// registered on.
			final Window parent = getOwner();
			parent.removeWindowListener(windowListener);
		}

		dispose();
	}


	/**
	 * Next: Shows the slider, if the window is on the start screen.<br> If it is on the slider part, show the next slide of the slider, if the current one is not
	 * the last.
	 */
	final void next()
	{
		if (mode == OnboardingMode.MAIN)
		{
			showSlider();
		}
		else if (mode == OnboardingMode.SLIDER)
		{
			int next = currentSlide + 1;
			// On the last slide the index is clamped to the same slide, and showSlide then returns
			// early, so next does nothing there.
			if (next >= slides.size())
			{
				next = slides.size() - 1;
			}
			showSlide(next);
		}
	}


	/**
	 * Previous: If the Onboarding window is on the slider part, show the previous slide. If not, do nothing.
	 */
	final void previous()
	{
		if (mode == OnboardingMode.SLIDER)
		{
			int previous = currentSlide - 1;
			// On the first slide the index is clamped to 0, and showSlide returns early for the
			// slide already in view.
			if (previous < 0)
			{
				previous = 0;
			}

			showSlide(previous);
		}
	}


	/**
	 * Shows the slide at the given index, selects its dot button and animates the slides to it.
	 *
	 * @param index The index of the slide to show.
	 */
	private void showSlide(final int index)
	{
		// If we are already there...
		if (currentSlide == index)
		{
			// Returning early skips the checks, the animation and the tracking when the current
			// slide is requested again, for example by clicking the dot already selected.
			return;
		}

		// Outside the slider, or with an index out of range, these checks throw
		// IllegalArgumentException.
		Preconditions.checkArgument(mode == OnboardingMode.SLIDER);
		Preconditions.checkArgument(index >= 0);
		Preconditions.checkArgument(index < slides.size());

		// currentSlide is updated before the dot sync and the animation, because both of them read
		// it.
		currentSlide = index;

		// Sync dots
		for (int i = 0; i < toggleButtons.size(); i++)
		{
			toggleButtons.get(i).setSelected(i == currentSlide);
		}

		// Slide to the slide
		animator.animateTo(currentSlide, 700);

		// Each slide change is reported with the window name and the new slide's panel name.
		tracker.trackScreenView(WINDOW_NAME + " - " + slides.get(index).getName());
	}
}
