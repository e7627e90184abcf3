/*
 * Sends notifications to a Slack incoming webhook whose URL is read from preferences on each call.
 * The text is the message followed by each argument reformatted inside a code block, with an emoji
 * chosen by level. Nothing is sent when no URL is set, and only a log entry is written when the
 * gate suppresses notifications. Otherwise the request runs asynchronously and its outcome is only
 * logged.
 */
package de.lanteno.media.components.notification;

import com.google.common.base.Strings;

import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.media.components.core.ComponentBuilder;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackNotifier implements Notifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(SlackNotifier.class);
    public static final String WEBHOOK_URL_KEY = "slackWebHookUrl";

    private final PreferenceStore config;
    private final NotificationGate gate;
    private final RestClient httpClient = RestClient.create();

    @Inject
    public SlackNotifier(ComponentBuilder builder, NotificationGate gate) {
        this.config = builder.getPreferenceStore();
        this.gate = gate;
    }

    @Override
    public void post(@Nonnull NotificationLevel level, @Nonnull String message, Object... arguments) {
        // Reading the URL on every call means a preference change takes effect on the next post; a
        // missing or empty URL silently drops the notification.
        final String webHookUrl = config.getString(WEBHOOK_URL_KEY);

        if (Strings.isNullOrEmpty(webHookUrl)) {
            return;
        }

        LOGGER.debug("Sending {} notification via Slack: \"{}\"", level, message);
        final StringBuilder textBuilder = new StringBuilder(message).append("\n");

        // Each argument must be non-null. Its toString is spread over lines, so "A{x=1, y=2}"
        // becomes "A {\n\tx=1,\n\ty=2 \n}".
        if (arguments != null) {
            for (Object argument : arguments) {
                textBuilder.append("```").append("\n");
                textBuilder.append(argument.toString().replaceAll(", ", ",\n\t").replaceAll("\\{", " {\n\t").replaceAll("\\}", " \n}")).append("\n");
                textBuilder.append("```").append("\n");
            }
        }

        final SlackMessageResource payload = new SlackMessageResource();
        payload.setText(textBuilder.toString());
        payload.setIcon_emoji(emojiFor(level));

        // The gate is checked after the text is built, so a suppressed notification is still
        // logged in full.
        if (gate.isSuppressed()) {
            LOGGER.info("Not posting {} notification to Slack:\n{}", level, payload.getText());
            return;
        }

        // post returns immediately. Checked exceptions are wrapped so that every failure reaches
        // exceptionally and is logged with the payload text.
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return httpClient.execute(RestRequest.post(webHookUrl, Void.class, payload).build());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .thenAccept((unused) -> {
                    LOGGER.debug("Successfully posted to Slack");
                })
                .exceptionally((e) -> {
                    LOGGER.warn("Couldn't post to Slack: {}", payload.getText(), e);
                    return null;
                });
    }

    /**
     * Only SUCCESS and FAILURE have their own emoji; every other level shares the default.
     */
    private String emojiFor(NotificationLevel level) {
        switch (level){
            case SUCCESS:return ":bowtie:";
            case FAILURE:return ":boom:";
            default:return ":the_horns:";
        }
    }
}
