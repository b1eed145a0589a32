package galnofen.android;

/**
 * Tells a callback which call it answers: the API method or app event it belongs to.
 */
public class CallbackContext {
    private final String name;

    public CallbackContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
