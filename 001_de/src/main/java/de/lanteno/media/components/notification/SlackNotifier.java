/*
 * Sends notifications to a Slack webhook whose URL is read from settings on every call; when no
 * URL is set, nothing happens. The message text is followed by one code block per argument, each
 * argument's toString with line breaks added after commas and around braces, and the icon depends
 * on the level. In dry-run mode the finished message is only logged; otherwise it is posted in the
 * background, and success or failure is only logged, so callers neither wait nor learn the
 * outcome.
 */
package de.lanteno.media.components.notification;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackNotifier implements Notifier {

    public static final String WEB_HOOK_URL_KEY = "slackWebHookUrl";
    private static final Logger LOG = LoggerFactory.getLogger(SlackNotifier.class);

    private final DataStore settings;
    private final NotificationConfig options;
    private final RestClient restClient = RestClient.create();

    // deps
    @Inject
    public SlackNotifier(CustomConfigLoader customConfigLoader, NotificationConfig options) {
        this.settings = customConfigLoader.getSettings();
        this.options = options;
    }

    @Override
    public void notify(@Nonnull NotificationLevel level, @Nonnull String text, Object... parameter) {

        String webHookUrl = settings.getString(WEB_HOOK_URL_KEY);
        if(Strings.isNullOrEmpty(webHookUrl)) {
            return;
        }

        LOG.debug("Sending {} notification via Slack: \"{}\"", level, text);

        StringBuilder slackText = new StringBuilder(text).append("\n");

        if(parameter != null) {
            for(Object param : parameter) {
                slackText.append("```").append("\n");
                // For example, "{a=1, b=2}" becomes " {\n\ta=1,\n\tb=2 \n}" after the three
                // replacements, applied in this order.
                String json = param.toString().replaceAll(", ", ",\n\t").replaceAll("\\{", " {\n\t").replaceAll("\\}", " \n}");
                slackText.append(json).append("\n");
                slackText.append("```").append("\n");
            }
        }

        final SlackMessageResource message = new SlackMessageResource();
        message.setText(slackText.toString());
        message.setIcon_emoji(iconFor(level));

        if(options.getDryRun()) {
            LOG.info("Not posting {} notification to Slack:\n{}", level, message.getText());
        } else {
            // Runs on the common ForkJoinPool. Checked exceptions are wrapped so that
            // exceptionally sees them, and it returns null, so the future never fails outward.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return restClient.execute(RestRequest.post(webHookUrl, Void.class, message).build());

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }).thenAccept((t) -> {
                LOG.debug("Successfully posted to Slack");

            }).exceptionally((e) -> {
                LOG.warn("Couldn't post to Slack: {}", message.getText(), e);
                return null;
            });
        }
    }

    private String iconFor(NotificationLevel level) {
        switch(level) {
            case SUCCESS:
                return ":bowtie:";

            case FAILURE:
                return ":boom:";

            // INFO, and any level added later, falls through to this icon.
            default:
                return ":the_horns:";
        }
    }
}
