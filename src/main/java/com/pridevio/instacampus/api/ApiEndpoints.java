/*
 * Holds endpoint path names as string constants in a class that cannot be instantiated, since its
 * only constructor is private.
 */
package com.pridevio.instacampus.api;

/** Paths of the school server's endpoints, after R.string.Link. */
public final class ApiEndpoints {
    public static final String LOAD_SCHOOLS = "load_schools";
    public static final String LOGIN = "login";
    public static final String BRANCHES = "branches";
    public static final String CATEGORIES = "categories";
    public static final String RAISE_ISSUE = "raise_issue";

    private ApiEndpoints() {
    }
}
