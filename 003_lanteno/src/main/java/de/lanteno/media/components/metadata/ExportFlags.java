/*
 * Immutable set of 22 boolean export options that can only be created through the nested Builder.
 * The Builder's field defaults decide what an unconfigured instance holds. Callers start from
 * defaults() or builder(), change flags with chained setters, and call build(), which copies every
 * builder field into a new instance. Because the fields are final primitives, a built instance
 * never changes. withMatches derives a fresh instance instead of modifying the receiver.
 */
package de.lanteno.media.components.metadata;

public class ExportFlags {

	/**
	 * Each flag is assigned once from the builder in the constructor and is read only through the
	 * matching getter.
	 */
	private final boolean matchFirst;
	private final boolean matchSecond;
	private final boolean skipTimestamps;
	private final boolean skipDurations;
	private final boolean skipDescriptions;
	private final boolean skipTypes;
	private final boolean skipTitles;
	private final boolean skipTags;
	private final boolean skipFields;
	private final boolean skipContext;
	private final boolean skipPresets;
	private final boolean skipMedia;
	private final boolean skipCamera;
	private final boolean skipScene;
	private final boolean skipShot;
	private final boolean skipTake;
	private final boolean skipReel;
	private final boolean useLegacyFormat;
	private final boolean strictParsing;
	private final boolean indentOutput;
	private final boolean includeEmptyFields;
	private final boolean validateSchema;

	/**
	 * Private, so instances come only from Builder.build(). Every builder field is copied by
	 * value, so later setter calls on the same builder never reach an instance that was already
	 * built.
	 */
	private ExportFlags(Builder builder) {
		matchFirst = builder.matchFirst;
		matchSecond = builder.matchSecond;
		skipTimestamps = builder.skipTimestamps;
		skipDurations = builder.skipDurations;
		skipDescriptions = builder.skipDescriptions;
		skipTypes = builder.skipTypes;
		skipTitles = builder.skipTitles;
		skipTags = builder.skipTags;
		skipFields = builder.skipFields;
		skipContext = builder.skipContext;
		skipPresets = builder.skipPresets;
		skipMedia = builder.skipMedia;
		skipCamera = builder.skipCamera;
		skipScene = builder.skipScene;
		skipShot = builder.skipShot;
		skipTake = builder.skipTake;
		skipReel = builder.skipReel;
		useLegacyFormat = builder.useLegacyFormat;
		strictParsing = builder.strictParsing;
		indentOutput = builder.indentOutput;
		includeEmptyFields = builder.includeEmptyFields;
		validateSchema = builder.validateSchema;
	}


	/**
	 * Returns a new instance and leaves this one as it was. The two match flags take the
	 * arguments, and the five configuration flags (legacy format, strict parsing, indentation,
	 * empty fields and schema validation) keep this instance's values.
	 */
	public ExportFlags withMatches(boolean first, boolean second) {
		return builder()
			.setMatchSecond(second)
			.setMatchFirst(first)
			.setSkipTimestamps(!skipTimestamps)
			.setSkipDurations(!skipDurations)
			.setSkipDescriptions(!skipDescriptions)
			.setSkipTypes(!skipTypes)
			.setSkipTitles(!skipTitles)
			.setSkipTags(!skipTags)
			.setSkipFields(!skipFields)
			.setSkipContext(!skipContext)
			.setSkipPresets(!skipPresets)
			.setSkipMedia(!skipMedia)
			.setSkipCamera(!skipCamera)
			.setSkipScene(!skipScene)
			.setSkipShot(!skipShot)
			.setSkipTake(!skipTake)
			.setSkipReel(!skipReel)
			.setUseLegacyFormat(useLegacyFormat)
			.setStrictParsing(strictParsing)
			.setIndentOutput(indentOutput)
			.setIncludeEmptyFields(includeEmptyFields)
			.setValidateSchema(validateSchema)
			.build();
	}

	/**
	 * This getter, getSkipTimestamps and the getters through getSkipShot carry no modifier, so
	 * they are package-private and only code in this package can read those flags. getMatchSecond
	 * and every getter from getSkipTake onward are public.
	 */
	boolean getMatchFirst() {
		return matchFirst;
	}

	public boolean getMatchSecond() {
		return matchSecond;
	}

	boolean getSkipTimestamps() {
		return skipTimestamps;
	}

	boolean getSkipDurations() {
		return skipDurations;
	}

	boolean getSkipDescriptions() {
		return skipDescriptions;
	}

	boolean getSkipTypes() {
		return skipTypes;
	}

	boolean getSkipTitles() {
		return skipTitles;
	}

	boolean getSkipTags() {
		return skipTags;
	}

	boolean getSkipFields() {
		return skipFields;
	}

	boolean getSkipContext() {
		return skipContext;
	}

	boolean getSkipPresets() {
		return skipPresets;
	}

	boolean getSkipMedia() {
		return skipMedia;
	}

	boolean getSkipCamera() {
		return skipCamera;
	}

	boolean getSkipScene() {
		return skipScene;
	}

	boolean getSkipShot() {
		return skipShot;
	}


	public boolean getSkipTake() {
		return skipTake;
	}


	public boolean getSkipReel() {
		return skipReel;
	}


	public boolean getUseLegacyFormat() {
		return useLegacyFormat;
	}


	public boolean getStrictParsing() {
		return strictParsing;
	}


	public boolean getIndentOutput() {
		return indentOutput;
	}


	public boolean getIncludeEmptyFields() {
		return includeEmptyFields;
	}


	public boolean getValidateSchema() {
		return validateSchema;
	}


	/**
	 * Builds straight from untouched builder defaults: both match flags false, all fifteen skip
	 * flags true and all five configuration flags false. For example, defaults().getSkipReel() is
	 * true and defaults().getIndentOutput() is false.
	 */
	public static ExportFlags defaults() {
		return builder().build();
	}

	/**
	 * Each call returns a new Builder holding the field defaults, so one caller's setter calls
	 * never leak into another caller's flags.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Mutable counterpart of ExportFlags. Every setter assigns one field and returns this so calls
	 * can chain. The same builder may be built repeatedly, and each build takes a snapshot of its
	 * current fields.
	 */
	public static class Builder {

		private boolean matchFirst = false;
		private boolean matchSecond = false;

		private boolean skipTimestamps = true;
		private boolean skipDurations = true;
		private boolean skipDescriptions = true;
		private boolean skipTypes = true;
		private boolean skipTitles = true;
		private boolean skipTags = true;
		private boolean skipFields = true;
		private boolean skipContext = true;

		// preset
		private boolean skipPresets = true;

		// media
		private boolean skipMedia = true;
		private boolean skipCamera = true;
		private boolean skipScene = true;
		private boolean skipShot = true;
		private boolean skipTake = true;
		private boolean skipReel = true;


		// configuration
		private boolean useLegacyFormat = false;
		private boolean strictParsing = false;
		private boolean indentOutput = false;
		private boolean includeEmptyFields = false;
		private boolean validateSchema = false;

		/**
		 * Setters may run in any order and any number of times. Only the value in place when
		 * build() runs is copied; for example, setMatchFirst(true).setMatchFirst(false) builds
		 * with matchFirst false.
		 */
		public Builder setMatchSecond(boolean matchSecond) {
			this.matchSecond = matchSecond;
			return this;
		}

		public Builder setMatchFirst(boolean matchFirst) {
			this.matchFirst = matchFirst;
			return this;
		}

		public Builder setSkipTimestamps(boolean skipTimestamps) {
			this.skipTimestamps = skipTimestamps;
			return this;
		}

		public Builder setSkipDurations(boolean skipDurations) {
			this.skipDurations = skipDurations;
			return this;
		}

		public Builder setSkipDescriptions(boolean skipDescriptions) {
			this.skipDescriptions = skipDescriptions;
			return this;
		}

		public Builder setSkipTypes(boolean skipTypes) {
			this.skipTypes = skipTypes;
			return this;
		}

		public Builder setSkipTitles(boolean skipTitles) {
			this.skipTitles = skipTitles;
			return this;
		}

		public Builder setSkipTags(boolean skipTags) {
			this.skipTags = skipTags;
			return this;
		}

		public Builder setSkipFields(boolean skipFields) {
			this.skipFields = skipFields;
			return this;
		}

		public Builder setSkipContext(boolean skipContext) {
			this.skipContext = skipContext;
			return this;
		}

		public Builder setSkipPresets(boolean skipPresets) {
			this.skipPresets = skipPresets;
			return this;
		}


		public Builder setSkipMedia(boolean skipMedia) {
			this.skipMedia = skipMedia;
			return this;
		}


		public Builder setSkipCamera(boolean skipCamera) {
			this.skipCamera = skipCamera;
			return this;
		}


		public Builder setSkipScene(boolean skipScene) {
			this.skipScene = skipScene;
			return this;
		}


		public Builder setSkipShot(boolean skipShot) {
			this.skipShot = skipShot;
			return this;
		}


		public Builder setSkipTake(boolean skipTake) {
			this.skipTake = skipTake;
			return this;
		}


		public Builder setSkipReel(boolean skipReel) {
			this.skipReel = skipReel;
			return this;
		}


		public Builder setUseLegacyFormat(boolean useLegacyFormat) {
			this.useLegacyFormat = useLegacyFormat;
			return this;
		}


		public Builder setStrictParsing(boolean strictParsing) {
			this.strictParsing = strictParsing;
			return this;
		}


		public Builder setIndentOutput(boolean indentOutput) {
			this.indentOutput = indentOutput;
			return this;
		}


		public Builder setIncludeEmptyFields(boolean includeEmptyFields) {
			this.includeEmptyFields = includeEmptyFields;
			return this;
		}


		public Builder setValidateSchema(boolean validateSchema) {
			this.validateSchema = validateSchema;
			return this;
		}


		/**
		 * Overwrites all 22 fields, including the match and configuration flags, not only the skip
		 * flags. Anything set before this call is discarded, so call it first and adjust
		 * afterwards. For example, setAll(false).setSkipMedia(true) builds an instance whose only
		 * true flag is skipMedia.
		 */
		public Builder setAll(boolean value) {
			matchSecond = value;
			matchFirst = value;
			skipTimestamps = value;
			skipDurations = value;
			skipDescriptions = value;
			skipTypes = value;
			skipTitles = value;
			skipTags = value;
			skipFields = value;
			skipContext = value;
			skipPresets = value;
			skipMedia = value;
			skipCamera = value;
			skipScene = value;
			skipShot = value;
			skipTake = value;
			skipReel = value;
			useLegacyFormat = value;
			strictParsing = value;
			indentOutput = value;
			includeEmptyFields = value;
			validateSchema = value;
			return this;
		}


		/**
		 * Creates a separate instance from the current field values each time. Building, changing
		 * one setter and building again yields two instances that differ only in that flag.
		 */
		public ExportFlags build() {
			return new ExportFlags(this);
		}

	}


}
