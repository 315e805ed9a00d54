/* Stand-in for the app's backend server (not served by any registry here): one endpoint of it. */
package stubserver;

/**
 * One server endpoint, registered by its path (e.g. "app/1/login.json").
 * handle returns the RESULT of a STATUS 1 reply (a String, Map or List), or a Reply for any
 * other shape; it throws Failure for a STATUS 0 reply whose RESULT is the failure's message.
 * Calls are made while holding the store's lock.
 */
public interface Endpoint {

    Object handle(Request req, Store store) throws Failure;
}
