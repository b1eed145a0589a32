package galnofen.android;

/**
 * Told when the app's process moves to the foreground or the background.
 */
public interface AppLifecycleCallback extends Callback {
    void onAppEnterForeground();

    void onAppEnterBackground();
}
