/*
 * Enumerates the four HTTP request methods: POST, GET, PUT and DELETE.
 */
package se.talmevia.util;

public enum HttpMethod {
    POST, GET, PUT, DELETE
}
