/*
 * Tests lifecycle callbacks added through Callbacks. A plain recorder added before the activity is
 * created sees every step in order. One marked late and added after resume is replayed the steps
 * it missed. Back presses reach every added callback and count as consumed while a callback that
 * returns true is added.
 */
package galnofen.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleHooksTest {

    /**
     * Records each lifecycle method it receives as a short word, in order, for comparison with the
     * expected sequence.
     */
    static class Recorder implements ActivityLifecycleCallback {
        final List<String> events = new ArrayList<>();
        /**
         * Sets what onBackPressed returns; it is false unless set, so a recorder does not consume
         * the press by default.
         */
        boolean consumeBack;

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            events.add("create");
        }

        @Override
        public void onStart(Activity activity) {
            events.add("start");
        }

        @Override
        public void onResume(Activity activity) {
            events.add("resume");
        }

        @Override
        public void onPause(Activity activity) {
            events.add("pause");
        }

        @Override
        public void onStop(Activity activity) {
            events.add("stop");
        }

        @Override
        public void onDestroy(Activity activity) {
            events.add("destroy");
        }

        @Override
        public boolean onBackPressed(Activity activity) {
            events.add("back");
            return consumeBack;
        }
    }

    /**
     * Adds nothing but the late marker interface, and that marker is what makes Callbacks replay
     * the steps already passed.
     */
    static class LateRecorder extends Recorder implements LateActivityLifecycleCallback {
    }

    @Before
    public void setUp() {
        // The first activity's onCreate starts the SDK, so callbacks can be added.
        TestSdk.startWithServer();
    }

    @Test
    public void addedCallbacksFollowTheActivityAndLateOnesAreReplayed() {
        Recorder recorder = new Recorder();
        Callbacks.add(recorder);

        ActivityController<ImmersiveActivity> controller =
                Robolectric.buildActivity(ImmersiveActivity.class).create().start().resume();
        // This recorder is added only after create, start and resume have run.
        LateRecorder late = new LateRecorder();
        Callbacks.add(late);
        controller.pause().stop().destroy();

        assertEquals(asList("create", "start", "resume", "pause", "stop", "destroy"), recorder.events);
        // The late callback still sees the full sequence: create, start and resume replayed when
        // it is added, then pause, stop and destroy as they happen.
        assertEquals(asList("create", "start", "resume", "pause", "stop", "destroy"), late.events);
    }

    @Test
    public void backIsConsumedOnlyWhileAConsumingCallbackIsAdded() {
        Activity activity = Robolectric.buildActivity(ImmersiveActivity.class).create().get();
        Recorder consumer = new Recorder();
        consumer.consumeBack = true;
        Recorder bystander = new Recorder();
        Callbacks.add(consumer);
        Callbacks.add(bystander);

        // The result is true because the consumer returns true, even though the bystander added
        // after it returns false.
        assertTrue(LifecycleHooks.onBackPressed(activity));
        // Every callback sees the press, not only the one that consumes it.
        assertEquals(asList("back"), bystander.events);

        Callbacks.remove(consumer);
        // With only the bystander left, nothing consumes the press.
        assertFalse(LifecycleHooks.onBackPressed(activity));
        // The consumer's single back entry shows that a removed callback is no longer called.
        assertEquals(asList("back"), consumer.events);
    }
}
