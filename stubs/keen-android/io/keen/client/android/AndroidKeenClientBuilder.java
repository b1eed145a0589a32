/*
 * Stand-in for Keen's Android client builder (keen-client-android is not served): a builder of the
 * served Java client (keen-client-api-java) that supplies what it needs on Android: a JSON handler
 * on org.json and an event store in the app's cache dir (the Java client's FileEventStore). The
 * Java client's own HTTP handler and publish executor are kept. See README, "Stand-ins (stubs/)".
 */
package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.FileEventStore;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenEventStore;
import io.keen.client.java.KeenJsonHandler;

import java.io.IOException;

public class AndroidKeenClientBuilder extends KeenClient.Builder {
    private final Context context;

    public AndroidKeenClientBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected KeenJsonHandler getDefaultJsonHandler() {
        return new AndroidJsonHandler();
    }

    @Override
    protected KeenEventStore getDefaultEventStore() throws IOException {
        return new FileEventStore(context.getCacheDir());
    }
}
