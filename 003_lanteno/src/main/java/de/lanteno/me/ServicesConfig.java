/*
 * Builds the engine's request services from the framework services that MediaEngineConfig exposes,
 * plus the injected JsonMapper.Builder and ResourceLoader. Bean methods call one another to wire
 * dependencies: resourceResolver() feeds eight services, and timeValueParser(), lutResolver(),
 * metaDataExtractionService() and transcodingOutputPresetsService() feed further ones. Since the
 * class is a full @Configuration, these in-class calls go through Spring's proxy and return the
 * single bean instead of a new object each time.
 */
package de.lanteno.me;

import de.lanteno.me.metadata.AnalysisService;
import de.lanteno.me.metadata.ContentProviderCache;
import de.lanteno.me.metadata.CredentialsCache;
import de.lanteno.me.metadata.KeyFrameExtractor;
import de.lanteno.me.metadata.LutResolver;
import de.lanteno.me.metadata.MediaInputResolver;
import de.lanteno.me.metadata.MetaDataService;
import de.lanteno.me.metadata.ThumbnailGenerator;
import de.lanteno.me.metadata.ThumbnailPresetLoader;
import de.lanteno.me.metadata.TimeValueParser;
import de.lanteno.me.metadata.TranscodingPresetLoader;
import de.lanteno.me.metadata.TranscodingService;
import de.lanteno.me.metadata2.MetaDataMapper;
import de.lanteno.me.metadata2.MetaDataV2Mapper;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

import tools.jackson.databind.json.JsonMapper;

/**
 * The engine's request services: input resolution, metadata, thumbnails, transcoding, analysis
 * and key frames, built on the framework services of MediaEngineConfig.
 */
@Configuration
public class ServicesConfig {

    private final MediaEngineConfig mediaEngineConfig;
    private final JsonMapper.Builder jsonMapperBuilder;
    private final ResourceLoader resourceLoader;

    public ServicesConfig(MediaEngineConfig mediaEngineConfig, JsonMapper.Builder jsonMapperBuilder,
                          ResourceLoader resourceLoader) {
        this.mediaEngineConfig = mediaEngineConfig;
        this.jsonMapperBuilder = jsonMapperBuilder;
        this.resourceLoader = resourceLoader;
    }

    /**
     * A bean's name comes from its method, so this CredentialsCache is registered as
     * credentialsProviderFactory; renaming the method renames the bean.
     */
    @Bean
    public CredentialsCache credentialsProviderFactory() {
        return new CredentialsCache();
    }

    /**
     * ContentProviderCache gets the same CredentialsCache instance that resourceResolver is
     * handed, so both work with one credentials object.
     */
    @Bean
    public ContentProviderCache s3ContentProviderFactory() {
        return new ContentProviderCache(mediaEngineConfig, credentialsProviderFactory());
    }

    /**
     * The resolver combines mount points, volume providers, the content provider cache and
     * credentials; its one instance is shared by eight beans in this class.
     */
    @Bean
    public MediaInputResolver resourceResolver() {
        return new MediaInputResolver(mediaEngineConfig.mountPointService(),
                                      mediaEngineConfig.volumeProviderService(),
                                      s3ContentProviderFactory(),
                                      credentialsProviderFactory(),
                                      mediaEngineConfig.mediaEngineProperties());
    }

    /**
     * Takes both the framework metaDataService and descriptiveMetaDataService besides the
     * resolver; ThumbnailGenerator reuses this bean.
     */
    @Bean
    public MetaDataService metaDataExtractionService() {
        return new MetaDataService(mediaEngineConfig.featureService(),
                                   mediaEngineConfig.mountPointService(),
                                   mediaEngineConfig.metaDataService(),
                                   mediaEngineConfig.descriptiveMetaDataService(),
                                   resourceResolver(),
                                   mediaEngineConfig.mediaEngineProperties());
    }

    /**
     * Both mappers are created with no arguments and depend on no other bean.
     */
    @Bean
    public MetaDataMapper mediaMetaDataResourceAssembler() {
        return new MetaDataMapper();
    }

    @Bean
    public MetaDataV2Mapper mediaMetaDataResourceAssemblerV2() {
        return new MetaDataV2Mapper();
    }

    /**
     * Needs only the framework metadata service; thumbnail generation and transcoding share this
     * one parser.
     */
    @Bean
    public TimeValueParser timeValueParser() {
        return new TimeValueParser(mediaEngineConfig.metaDataService());
    }

    /**
     * Shared by thumbnail generation and transcoding presets, so both resolve LUTs through the
     * same resolver, LUT source and descriptive metadata.
     */
    @Bean
    public LutResolver lutResolver() {
        return new LutResolver(resourceResolver(),
                               mediaEngineConfig.lutSourceService(),
                               mediaEngineConfig.descriptiveMetaDataService());
    }

    /**
     * Arguments are positional; this class's metaDataExtractionService and the framework's
     * metaDataService are distinct objects. The UTC system clock is passed in here, so this is
     * where its time source is set.
     */
    @Bean
    public ThumbnailGenerator thumbnailExtractionService() {
        return new ThumbnailGenerator(mediaEngineConfig.schedulerService(),
                                      metaDataExtractionService(),
                                      mediaEngineConfig.featureService(),
                                      mediaEngineConfig.eventService(),
                                      resourceResolver(),
                                      timeValueParser(),
                                      mediaEngineConfig.mediaEngineBuildProperties(),
                                      mediaEngineConfig.metaDataService(),
                                      mediaEngineConfig.volumeProviderService(),
                                      lutResolver(),
                                      Clock.systemUTC());
    }

    /**
     * Both preset loaders receive the same injected JsonMapper.Builder and ResourceLoader, plus
     * the shared resolver and properties.
     */
    @Bean
    public ThumbnailPresetLoader thumbnailOutputPresetsService() {
        return new ThumbnailPresetLoader(jsonMapperBuilder,
                                         mediaEngineConfig.mediaEngineProperties(),
                                         resourceResolver(),
                                         resourceLoader);
    }

    /**
     * Also takes the framework transcoder, its preset service and the shared LUT resolver;
     * transcodingService gets this loader by calling this method.
     */
    @Bean
    public TranscodingPresetLoader transcodingOutputPresetsService() {
        return new TranscodingPresetLoader(mediaEngineConfig.transcodingPresetService(),
                                           mediaEngineConfig.transcoder(),
                                           jsonMapperBuilder,
                                           resourceLoader,
                                           resourceResolver(),
                                           mediaEngineConfig.mediaEngineProperties(),
                                           lutResolver());
    }

    /**
     * Uses the same transcoder bean as its preset loader, with the shared resolver and time
     * parser.
     */
    @Bean
    public TranscodingService transcodingService() {
        return new TranscodingService(mediaEngineConfig.featureService(),
                                      mediaEngineConfig.volumeProviderService(),
                                      transcodingOutputPresetsService(),
                                      mediaEngineConfig.transcoder(),
                                      mediaEngineConfig.lutSourceService(),
                                      resourceResolver(),
                                      timeValueParser());
    }

    /**
     * Draws on the framework's pre-analysis, proxy management and transcoding preset services,
     * besides features and the resolver.
     */
    @Bean
    public AnalysisService analysisService() {
        return new AnalysisService(mediaEngineConfig.featureService(),
                                   mediaEngineConfig.preAnalyzeService(),
                                   resourceResolver(),
                                   mediaEngineConfig.proxyManagementService(),
                                   mediaEngineConfig.transcodingPresetService());
    }

    /**
     * Shares the scheduler and event services with ThumbnailGenerator, plus the feature service
     * and the resolver.
     */
    @Bean
    public KeyFrameExtractor keyFrameExtractor() {
        return new KeyFrameExtractor(mediaEngineConfig.schedulerService(),
                                     mediaEngineConfig.eventService(),
                                     mediaEngineConfig.featureService(),
                                     resourceResolver());
    }
}
