/*
 * Contract for processing a parsed webhook body; implementations may throw anything.
 */
package com.solvobex.githubextensions.service;

import com.google.gson.JsonObject;

public interface PayloadHandler {

    void handle(JsonObject payload) throws Throwable;
}
