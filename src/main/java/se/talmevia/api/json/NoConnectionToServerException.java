/*
 * Checked failure JSONParser2 raises for network, HTTP and parsing errors.
 */
package se.talmevia.api.json;

public class NoConnectionToServerException extends Exception {

}
