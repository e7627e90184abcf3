/*
 * Wires the REST side of the service into Spring. The constructor builds one three-thread pool,
 * which is handed to @Async through getAsyncExecutor and to the context as a
 * ConcurrentTaskExecutor. The class also defines the shared retry template and creates the
 * controllers from services taken from MediaEngineConfig and ServicesConfig. Several bean methods
 * call each other directly (jobService, jobResourceAssembler, adminService,
 * mediaEngineControllerService). Because the class is a full @Configuration, those calls go
 * through the Spring proxy and return the one container instance, so jobController,
 * transcodingController and analysisController share one JobNotifier, ControllerClient and
 * ShutdownService.
 */
package de.lanteno.me;

import de.lanteno.me.metadata2.JobResourceMapper;
import de.lanteno.me.controller.AdminController;
import de.lanteno.me.controller.AnalysisJobController;
import de.lanteno.me.controller.CacheController;
import de.lanteno.me.controller.GlobalExceptionHandler;
import de.lanteno.me.controller.JobController;
import de.lanteno.me.controller.KeyFrameIndexController;
import de.lanteno.me.controller.MediaMetadataController;
import de.lanteno.me.controller.MetaDataController;
import de.lanteno.me.controller.ThumbnailController;
import de.lanteno.me.controller.ThumbnailProtobufController;
import de.lanteno.me.controller.TranscodingJobController;
import de.lanteno.me.metadata.ControllerClient;
import de.lanteno.me.metadata.JobNotifier;
import de.lanteno.me.metadata.KeyFrameExtractor;
import de.lanteno.me.metadata.ShutdownService;
import de.lanteno.me.metadata.ThumbnailGenerator;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.boot.webmvc.autoconfigure.DispatcherServletAutoConfiguration;
import org.springframework.boot.webmvc.autoconfigure.WebMvcAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.protobuf.ProtobufHttpMessageConverter;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import tools.jackson.databind.json.JsonMapper;

@Configuration
@Import({DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class})
@EnableScheduling
@EnableAsync
public class RestConfig implements AsyncConfigurer {
    private final MediaEngineConfig mediaEngineConfig;
    private final ServicesConfig servicesConfig;
    private final JsonMapper.Builder objectMapperBuilder;
    private final MediaEngineProperties mediaEngineProperties;
    // Not a bean itself, so Spring never calls its initialize(); the constructor has to do that.
    private final ThreadPoolTaskExecutor executor;

    @Inject
    public RestConfig(
            MediaEngineConfig mediaEngineConfig,
            ServicesConfig servicesConfig,
            JsonMapper.Builder objectMapperBuilder,
            MediaEngineProperties mediaEngineProperties) {

        this.mediaEngineConfig = mediaEngineConfig;
        this.servicesConfig = servicesConfig;
        this.objectMapperBuilder = objectMapperBuilder;
        this.mediaEngineProperties = mediaEngineProperties;
        executor = new ThreadPoolTaskExecutor();
        // Core and max are both 3 and the queue holds 100, so the pool never grows beyond three
        // threads. With three tasks running and 100 waiting, the 104th submission is rejected,
        // which ThreadPoolTaskExecutor's default policy signals with TaskRejectedException.
        executor.setCorePoolSize(3); // TODO make configurable
        executor.setMaxPoolSize(3); // TODO make configurable
        executor.setQueueCapacity(100); // TODO make configurable
        executor.setThreadNamePrefix("MEExecutor-"); // TODO make configurable
        // Must run before the first submission; an uninitialized ThreadPoolTaskExecutor throws
        // IllegalStateException on execute.
        executor.initialize();
    }

    @Override
    public Executor getAsyncExecutor() {
        // @Async methods run on the same three threads and queue as the task executor bean below,
        // so async work and work submitted through that bean compete for one pool.
        return executor;
    }

    @Bean
    protected ConcurrentTaskExecutor getTaskExecutor() {
        // Wraps the existing pool rather than creating another, so this bean adds no threads of
        // its own.
        return new ConcurrentTaskExecutor(executor);
    }

    @Bean
    ProtobufHttpMessageConverter protobufHttpMessageConverter() {
        return new ProtobufHttpMessageConverter();
    }

    @Bean
    RetryTemplate retryTemplate() {
        RetryTemplate template = new RetryTemplate();

        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        // Every retry waits a fixed 10 000 ms. With the five attempts set below there are at most
        // four waits, 40 seconds of backoff before the last try.
        fixedBackOffPolicy.setBackOffPeriod(10000);
        fixedBackOffPolicy.setSleeper((Sleeper & Serializable) sleepMillis -> {
            // An interrupt outside shutdown is rethrown, so the backoff fails and retrying stops.
            // During shutdown it is only logged and the sleep returns normally, letting the
            // template go on to the next attempt without the rest of the wait.
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                final Logger log = LoggerFactory.getLogger(MediaEngine.class);

                if(!ShutdownService.shuttingDown) {
                    throw e;
                }
                log.info("Retry backoff interrupted during shutdown");
            }
        });
        template.setBackOffPolicy(fixedBackOffPolicy);

        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        // Five attempts include the first call, so an operation is retried at most four times; a
        // SimpleRetryPolicy built without an exception map retries on any exception.
        retryPolicy.setMaxAttempts(5);
        template.setRetryPolicy(retryPolicy);

        return template;
    }

    // The notifier's ControllerClient comes from calling mediaEngineControllerService, which
    // returns the container's single ControllerClient. The four parameters are only passed on to
    // build that client.
    @Bean
    public JobNotifier jobService(RestTemplateBuilder restTemplateBuilder, RetryTemplate tpl, TaskScheduler scheduler, ApplicationContext context){
        return new JobNotifier(
                mediaEngineConfig.activityService(),
                servicesConfig.resourceResolver(),
                mediaEngineConfig.eventService(),
                jobResourceAssembler(),
                mediaEngineConfig.mediaEngineProperties(),
                objectMapperBuilder,
                mediaEngineControllerService(restTemplateBuilder, tpl, scheduler, context));
    }

    // No destroy method here and on adminController: Spring would infer their shutdown(), which
    // closes the context again and exits the JVM.
    @Bean(destroyMethod = "")
    public ShutdownService adminService(ApplicationContext ctx) {
        return new ShutdownService(ctx);
    }

    @Bean
    public JobResourceMapper jobResourceAssembler() {
        return new JobResourceMapper();
    }

    @Bean
    public GlobalExceptionHandler apiExceptionHandler(){
        return new GlobalExceptionHandler();
    }

    @Bean
    public JobController jobController(RestTemplateBuilder restTemplateBuilder, RetryTemplate tpl, TaskScheduler scheduler, ApplicationContext context) {
        // Both calls return container singletons, so these arguments matter only if the
        // JobNotifier has not been created yet.
        return new JobController(jobService(restTemplateBuilder, tpl, scheduler, context), jobResourceAssembler());
    }

    @Bean(destroyMethod = "")
    public AdminController adminController(ApplicationContext context) {
        // Receives the same ShutdownService instance that mediaEngineControllerService hands to
        // the ControllerClient.
        return new AdminController(adminService(context));
    }

    @Bean
    public MetaDataController metaDataExtractionController() {
        return new MetaDataController(
                servicesConfig.metaDataExtractionService(),
                servicesConfig.mediaMetaDataResourceAssembler(),
                servicesConfig.resourceResolver(),
                mediaEngineProperties);
    }

    @Bean
    public MediaMetadataController metaDataExtractionControllerV2() {
        // Shares the extraction service and resolver with the controller above but uses the V2
        // resource assembler.
        return new MediaMetadataController(
                servicesConfig.metaDataExtractionService(),
                servicesConfig.mediaMetaDataResourceAssemblerV2(),
                servicesConfig.resourceResolver(),
                mediaEngineProperties);
    }

    @Bean
    public ThumbnailProtobufController thumbnailProtobufController() {
        return new ThumbnailProtobufController(
                servicesConfig.thumbnailExtractionService()
        );
    }

    @Bean
    public TranscodingJobController transcodingController(RestTemplateBuilder restTemplateBuilder, RetryTemplate tpl, TaskScheduler scheduler, ApplicationContext context) {
        // The transcoding service comes from ServicesConfig, while the notifier and mapper are the
        // shared singletons returned by the direct bean-method calls.
        return new TranscodingJobController(
                servicesConfig.transcodingService(),
                jobService(restTemplateBuilder, tpl, scheduler, context),
                jobResourceAssembler()
        );
    }

    @Bean
    public KeyFrameIndexController keyFrameIndexExtractionController(JobNotifier jobService, KeyFrameExtractor keyFrameExtractor, JobResourceMapper jobResourceMapper) {
        return new KeyFrameIndexController(jobService, keyFrameExtractor, jobResourceMapper);
    }

    @Bean
    public ThumbnailController thumbnailExtractionController(JobNotifier jobNotifier, JobResourceMapper jobResourceMapper, ThumbnailGenerator thumbnailGenerator) {
        // Adds the thumbnail output presets service from ServicesConfig to the notifier, mapper
        // and generator injected from the context.
        return new ThumbnailController(
                jobNotifier,
                jobResourceMapper,
                thumbnailGenerator,
                servicesConfig.thumbnailOutputPresetsService());
    }

    @Bean
    public AnalysisJobController analysisController(RestTemplateBuilder restTemplateBuilder, RetryTemplate tpl, TaskScheduler scheduler, ApplicationContext context) {
        // Follows the same pattern as transcodingController, with the analysis service in place of
        // the transcoding service.
        return new AnalysisJobController(
                servicesConfig.analysisService(),
                jobService(restTemplateBuilder, tpl, scheduler, context),
                jobResourceAssembler()
        );
    }

    @Bean
    public ControllerClient mediaEngineControllerService(RestTemplateBuilder restTemplateBuilder, RetryTemplate tpl, TaskScheduler scheduler, ApplicationContext context) {
        return new ControllerClient(
                adminService(context),
                mediaEngineConfig.mediaEngineProperties(),
                mediaEngineConfig.mediaEngineProperties().getControllerValidationInterval(),
                scheduler,
                context,
                restTemplateBuilder,
                tpl
        );
    }

    @Bean
    public CacheController clearCacheController(){
        // Takes the clear-cache service from MediaEngineConfig and the resource resolver from
        // ServicesConfig.
        return new CacheController(
                mediaEngineConfig.clearCacheService(),
                servicesConfig.resourceResolver());
    }

    @Bean
    public TraceIdFilter traceIdFilter(){
        return new TraceIdFilter();
    }

}
