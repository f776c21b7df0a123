/*
 * Boots the Spring application after checking that both required environment variables are set,
 * and supplies two beans for injection: a GitHub client authenticated with API_KEY and a shared
 * JSON parser.
 */
package com.solvobex.githubextensions;

import com.google.gson.JsonParser;
import com.solvobex.githubextensions.global.Environment;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.util.Assert;

@SpringBootApplication
public class WebhookApplication {

    public static void main(String[] args) {
        // Assert.notNull throws IllegalArgumentException, so startup stops before Spring runs when
        // a variable is missing.
        Assert.notNull(Environment.API_KEY, "Please set API_KEY in your environment variables");
        Assert.notNull(Environment.SECRET_TOKEN, "Please set SECRET_TOKEN in your environment variables");

        SpringApplication.run(WebhookApplication.class, args);
    }

    @Bean
    public GitHubClient getGitHubClient() {
        GitHubClient gitHubClient = new GitHubClient();
        gitHubClient.setOAuth2Token(Environment.API_KEY);

        return gitHubClient;
    }

    @Bean
    public JsonParser getJsonParser() {
        return new JsonParser();
    }
}
