/*
 * Exercises the webhook endpoint through MockMvc against a full Spring context, signing each body
 * with HMAC-SHA1 under the shared test secret. Each test swaps the static handler on GithubWebhook
 * to record payloads or to throw. restoreDefaultHandler then puts back the handler captured at
 * class load, because that handler is shared static state and would otherwise leak into later
 * tests. Assertions cover HTTP statuses, what the handler received, and captured standard output.
 */
package com.solvobex.githubextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.diffplug.common.base.Throwing;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class WebhookControllerTest {

    /**
     * Surefire sets SECRET_TOKEN to this value in pom.xml.
     */
    private static final String SECRET_TOKEN = "test-secret";
    /**
     * The non-ASCII characters make encoding matter: sign and send both use UTF-8 bytes, and any
     * other encoding would change the HMAC so it no longer matches.
     */
    private static final String PAYLOAD = "{\"action\":\"opened\",\"title\":\"Grüße ✓\"}";
    /**
     * Read once at class initialisation, before any test replaces the handler.
     */
    private static final Throwing.BiConsumer<JsonObject, GitHubClient> DEFAULT_HANDLER = GithubWebhook.getOnHookEvent();

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private GitHubClient gitHubClient;

    /**
     * JUnit creates a new test instance per method by default, so this list starts empty in every
     * test.
     */
    private final List<JsonObject> received = new ArrayList<>();

    @AfterEach
    void restoreDefaultHandler() {
        GithubWebhook.setOnHookEvent(DEFAULT_HANDLER);
    }

    /**
     * A null signature omits the header entirely, which the endpoint answers with 400 rather than
     * 401.
     */
    private ResultActions send(String signature, String body) throws Exception {
        var request = post("/github-webhook").contentType(MediaType.APPLICATION_JSON)
                .content(body.getBytes(StandardCharsets.UTF_8));
        if (signature != null) {
            request.header("X-Hub-Signature", signature);
        }
        return mockMvc.perform(request);
    }

    /**
     * Yields "sha1=" plus the hex HMAC-SHA1 of the UTF-8 body keyed with SECRET_TOKEN, the header
     * form the endpoint accepts.
     */
    private static String sign(String body) {
        return "sha1=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_1, SECRET_TOKEN)
                .hmacHex(body.getBytes(StandardCharsets.UTF_8));
    }

    private void recordPayloads() {
        GithubWebhook.setOnHookEvent((payload, client) -> received.add(payload));
    }

    @Test
    void defaultHandlerLogsSignedPayload(CapturedOutput output) throws Exception {
        send(sign(PAYLOAD), PAYLOAD).andExpect(status().isNoContent());

        // The output itself is the failure message, so a mismatch shows what was actually logged.
        assertTrue(output.getOut().contains("Received payload: " + PAYLOAD), output.getOut());
    }

    @Test
    void customHandlerGetsParsedPayloadAndClient() throws Exception {
        List<GitHubClient> clients = new ArrayList<>();
        GithubWebhook.setOnHookEvent((payload, client) -> {
            received.add(payload);
            clients.add(client);
        });

        send(sign(PAYLOAD), PAYLOAD).andExpect(status().isNoContent());

        // JsonElement equality compares parsed structure, not the raw string.
        assertEquals(List.of(JsonParser.parseString(PAYLOAD)), received);
        assertEquals(1, clients.size());
        // Must be the very bean the context injected, not merely an equal client.
        assertSame(gitHubClient, clients.get(0));
    }

    @Test
    void unsignedOrForgedRequestsNeverReachHandler() throws Exception {
        recordPayloads();
        String valid = sign(PAYLOAD);

        // Missing header gives 400, a signature with its last hex digit cut gives 401, and a valid
        // signature over a different body (one trailing space) also gives 401.
        send(null, PAYLOAD).andExpect(status().isBadRequest());
        send(valid.substring(0, valid.length() - 1), PAYLOAD).andExpect(status().isUnauthorized());
        send(sign(PAYLOAD + " "), PAYLOAD).andExpect(status().isUnauthorized());

        assertTrue(received.isEmpty());
    }

    @Test
    void malformedJsonOrFailingHandlerAnswers500AndServiceGoesOn() throws Exception {
        recordPayloads();
        String malformed = "{\"action\":";
        // Parsing fails before the handler runs, so nothing is recorded.
        send(sign(malformed), malformed).andExpect(status().isInternalServerError());
        assertTrue(received.isEmpty());

        GithubWebhook.setOnHookEvent((payload, client) -> {
            throw new IllegalStateException("handler failed");
        });
        send(sign(PAYLOAD), PAYLOAD).andExpect(status().isInternalServerError());

        // After both failures a normal request still gets 204, showing errors leave no broken
        // state behind.
        recordPayloads();
        send(sign(PAYLOAD), PAYLOAD).andExpect(status().isNoContent());
        assertEquals(1, received.size());
    }
}
