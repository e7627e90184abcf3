/*
 * Posts notifications to a Slack incoming webhook whose URL is read from the loaded configuration
 * on every send. The message and each extra argument are joined into one text, with arguments
 * reformatted inside code fences, and an emoji is chosen by severity. In dry-run mode the text is
 * only logged. Otherwise the POST runs asynchronously and failures are logged, never thrown to the
 * caller.
 */
package de.lanteno.media.components.notification;

import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.media.components.rest.RestRequest;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackNotifier implements Notifier {

    public static final String WEBHOOK_URL_PROPERTY = "slackWebHookUrl";

    private static final Logger LOG = LoggerFactory
            .getLogger(SlackNotifier.class);

    private final DataStore config;
    private final Settings settings;
    private final RestClient httpClient = RestClient.withAdapters(new Pair[0]);

    @Inject
    public SlackNotifier(ConfigLoader configLoader, Settings settings) {
        this.config = configLoader.getConfig();
        this.settings = settings;
    }

    @Override
    public void send(@Nonnull Severity severity, @Nonnull String message,
            Object... args) {
        String webHookUrl = config.getString(WEBHOOK_URL_PROPERTY);
        // A missing or empty URL makes every send a silent no-op, so notifications stay off while
        // the property is unset.
        if (Strings.isNullOrEmpty(webHookUrl)) {
            return;
        }

        LOG.debug("Sending {} notification via Slack: \"{}\"", severity,
                message);

        StringBuilder builder = new StringBuilder(message).append("\n");
        if (args != null) {
            for (Object arg : args) {
                builder.append("```").append("\n");
                // Each argument must be non-null because toString is called on it. The
                // replacements put each comma-separated item on an indented line and braces on
                // their own lines, so "A{x=1, y=2}" becomes "A {\n\tx=1,\n\ty=2 \n}".
                builder.append(arg.toString()
                        .replaceAll(", ", ",\n\t")
                        .replaceAll("\\{", " {\n\t")
                        .replaceAll("\\}", " \n}"))
                        .append("\n");
                builder.append("```").append("\n");
            }
        }

        SlackMessageResource messageResource = new SlackMessageResource();
        messageResource.setText(builder.toString());
        messageResource.setIcon_emoji(emojiFor(severity));

        if (settings.getDryRun()) {
            LOG.info("Not posting {} notification to Slack:\n{}", severity,
                    messageResource.getText());
            return;
        }
        // supplyAsync without an executor runs on the common fork-join pool, so send returns
        // before the request finishes; checked exceptions are wrapped so they can leave the
        // lambda.
        CompletableFuture.supplyAsync(() -> {
            try {
                return httpClient
                        .execute(RestRequest
                                .post(webHookUrl, Void.class, messageResource)
                                .build());
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
                .thenAccept((response) -> LOG
                        .debug("Successfully posted to Slack"))
                .exceptionally((ex) -> {
                    LOG.warn("Couldn't post to Slack: {}", messageResource.getText(), ex);
                    // smother the exception
                    return null;
                });
    }

    private String emojiFor(Severity severity) {
        // INFO falls through to the default emoji.
        switch (severity) {
        case SUCCESS:
            return ":bowtie:";
        case FAILURE:
            return ":boom:";
        default:
            return ":the_horns:";
        }
    }
}
