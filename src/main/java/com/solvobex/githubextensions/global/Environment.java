/*
 * Reads both secrets from the process environment once, at class load; either may be null.
 */
package com.solvobex.githubextensions.global;

public class Environment {

    private Environment() {
    }

    public static final String SECRET_TOKEN = System.getenv("SECRET_TOKEN");
    public static final String API_KEY = System.getenv("API_KEY");
}
