/*
 * Forwards each parsed webhook payload, together with the Spring-built GitHub client, to the
 * callback stored in GithubWebhook. The callback is read on every call, so a later setOnHookEvent
 * applies to subsequent requests.
 */
package com.solvobex.githubextensions.service;

import com.google.gson.JsonObject;
import com.solvobex.githubextensions.GithubWebhook;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GithubPayloadHandler implements PayloadHandler {

    private final GitHubClient gitHubClient;

    @Autowired
    public GithubPayloadHandler(GitHubClient gitHubClient) {
        this.gitHubClient = gitHubClient;
    }

    @Override
    public void handle(JsonObject payload) throws Throwable {
        GithubWebhook.getOnHookEvent().accept(payload, gitHubClient);
    }
}
