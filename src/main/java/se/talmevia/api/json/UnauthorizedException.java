/*
 * Raised for HTTP 401; catching the parent type also catches it.
 */
package se.talmevia.api.json;

public class UnauthorizedException extends NoConnectionToServerException {

}
