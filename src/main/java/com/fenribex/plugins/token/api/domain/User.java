/*
 * Declares a public domain type that has no fields or methods.
 */
package com.fenribex.plugins.token.api.domain;

public class User {
}
