package com.solvobex.githubextensions;

import com.diffplug.common.base.Throwing;
import com.google.gson.JsonObject;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receive webhooks from Github as an entry point to custom code.
 */
public class GithubWebhook {

    private static final Logger LOG = LoggerFactory.getLogger(GithubWebhook.class);

    private static Throwing.BiConsumer<JsonObject, GitHubClient> onHookEvent;

    private GithubWebhook() {
    }

    static {
        // Default handler only logs each payload, so the server answers requests before any custom
        // handler is set.
        setOnHookEvent((payload, gitHubClient) -> LOG.info("Received payload: {}", payload));
    }

    /**
     * Set a custom event handler for processing Github webhooks.
     *
     * @param onHookEvent A custom handler
     */
    public static void setOnHookEvent(Throwing.BiConsumer<JsonObject, GitHubClient> onHookEvent) {
        // Replaces the handler for all later requests; setting null makes every request fail with
        // status 500.
        GithubWebhook.onHookEvent = onHookEvent;
    }

    public static Throwing.BiConsumer<JsonObject, GitHubClient> getOnHookEvent() {
        return onHookEvent;
    }

    /**
     * Start a web server to listen for Github webhooks.
     */
    public static void startServer() {
        WebhookApplication.main(new String[0]);
    }
}
