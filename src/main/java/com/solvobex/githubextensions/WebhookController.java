/*
 * Receives POSTed GitHub webhooks and checks the X-Hub-Signature header against an HMAC-SHA1 of
 * the raw body keyed with SECRET_TOKEN. Only then does it parse the body to a JSON object and pass
 * it to the injected PayloadHandler. Each outcome maps to a status: 400 without a signature, 401
 * on a mismatch, 500 if parsing or handling throws, and 204 otherwise.
 */
package com.solvobex.githubextensions;

import com.google.gson.JsonParser;
import com.solvobex.githubextensions.global.Environment;
import com.solvobex.githubextensions.service.PayloadHandler;

import java.security.MessageDigest;

import org.apache.commons.codec.digest.HmacUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/github-webhook")
public class WebhookController {

    private static final Logger LOG = LoggerFactory.getLogger(WebhookController.class);
    /**
     * The "sha1=" prefix (5 chars) plus the 40 hex digits of a 160-bit SHA-1 digest gives 45.
     */
    private static final int SIGNATURE_LENGTH = 45;

    private final PayloadHandler payloadHandler;
    private final JsonParser jsonParser;

    @Autowired
    public WebhookController(PayloadHandler payloadHandler, JsonParser jsonParser) {
        this.payloadHandler = payloadHandler;
        this.jsonParser = jsonParser;
    }

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<HttpStatus> postRequest(@RequestHeader("X-Hub-Signature") String signature,
                                                  @RequestBody String payload) {
        if (signature == null) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        // The HMAC is taken over the body string as received, before parsing, so the signature is
        // checked against the unparsed text.
        String computed = String.format("sha1=%s", HmacUtils.hmacSha1Hex(Environment.SECRET_TOKEN, payload));
        boolean invalidLength = signature.length() != SIGNATURE_LENGTH;

        if (invalidLength || !MessageDigest.isEqual(signature.getBytes(), computed.getBytes())) {
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        // Parsing or the handler may throw any Throwable; it is logged and answered with 500
        // rather than propagated.
        try {
            payloadHandler.handle(jsonParser.parse(payload).getAsJsonObject());
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }
}
