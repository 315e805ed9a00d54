/* Stand-in for the app's backend server (not served by any registry here): a refused request. */
package stubserver;

/**
 * A refused request: the reply is {"STATUS":0,"ERRMSG":text,"RESULT":result}. The app shows
 * ERRMSG on failure, and some screens RESULT, so result is a readable message (or an object such as {resp_desc}).
 */
public class Failure extends Exception {

    private final Object result;

    public Failure(String message) {
        super(message);
        this.result = message;
    }

    public Failure(String message, Object result) {
        super(message);
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
