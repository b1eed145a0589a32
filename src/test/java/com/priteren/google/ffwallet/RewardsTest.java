/*
 * Drives the rewards screens of MainActivity under Robolectric against the test BackendServer. It
 * covers the wheel list and the featured pager, text filtering, each wheel's notice page and its
 * store button, the sign-in page shown without a Google account, and a paid spin. open() inserts
 * today's steps and waits until the server's envars have set the wheel config URL and the coin
 * balance matches the steps, so each test starts from a known balance. Helpers click real views
 * and idle the main looper, and waitFor polls cover work done off the main thread.
 */
package com.priteren.google.ffwallet;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.outblaze.google.stargirlrun.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    /**
     * The application context reaches Fit inserts and the singleton stores before any activity
     * exists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = AppTests.newProcess();
    }

    /**
     * Opens the app with the given steps walked today, signed in to Google unless told not to,
     * once the server's envars have pointed it at the wheels.
     */
    private void open(int steps, boolean signIn) {
        AppTests.insertSteps(app, 0, 0, steps, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (signIn) {
            AppTests.pickAccount(activity, "walker@example.com");
        }
        // Integer division happens before widening to double: 2000 steps give 2.0 coins and 5000
        // give 5.0. Without a Google account the balance is expected to stay 0.
        final double coins = signIn ? steps / 1000 : 0;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, so no test runs against default wheel configs or a
                // stale balance.
                return WheelConfigPrefs.getInstance(app).getConfigsBaseUrl().startsWith(server.getBaseUrl())
                        && CoinBalanceStore.getInstance(app).getTotalCoins() == coins;
            }
        });
    }

    private RecyclerView openRewards(final int wheels) {
        activity.findViewById(R.id.reward_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.wheel_recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // RecyclerView creates its child views only during layout. Each poll therefore
                // measures and lays the list out in a 1000 by 2000 box until both the adapter
                // count and the child count equal the expected number of wheels.
                list.measure(0, 0);
                list.layout(0, 0, 1000, 2000);
                return list.getAdapter().getItemCount() == wheels && list.getChildCount() == wheels;
            }
        });
        return list;
    }

    private Fragment topPage() {
        // Pages pushed over the main screen sit in android.R.id.content. This returns the topmost
        // one, or null when only the main screen is showing.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Opens the wheel of the given list position; its notice page opens on top and is closed.
     */
    private View openWheel(RecyclerView list, int position) {
        // Taps the spin button in the list row at that position and returns the wheel view, which
        // is null if no wheel page opened.
        list.getChildAt(position).findViewById(R.id.spin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.fortune_wheel);
    }

    @Test
    public void rewardsShowFeaturedWheelsInThePagerAllInTheListAndTheFilterNarrowsIt() {
        open(0, true);
        RecyclerView list = openRewards(3);
        // Of the three listed wheels, two are featured: the pager has two pages and the tab strip
        // two tabs.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager_featured_wheel)).getAdapter().getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.view_pager_featured_wheel_tab)).getTabCount());

        ((TextView) activity.findViewById(R.id.filter_box)).setText("puzzle");
        // The filter narrows the adapter asynchronously, hence the poll for a single match.
        final RecyclerView.Adapter adapter = list.getAdapter();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItemCount() == 1;
            }
        });
        // A tap before the list is laid out again opens nothing; after it, the wheel found.
        openWheel(list, 0);
        assertTrue(topPage() == null);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        openWheel(list, 0);
        assertTrue(topPage() instanceof FortuneWheelNoticeFragment);
    }

    @Test
    public void withoutFeaturedWheelsThePagerIsHidden() throws Exception {
        // Envars name a manifest with no featured wheels; only one wheel is then listed, and both
        // the pager and the tabs are GONE.
        server.setEnvars(new JSONObject("{\"cargo\":{\"fortuneWheelManifestName\":\"plain_wheels.json\"}}"));
        open(0, true);
        openRewards(1);
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager_featured_wheel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager_featured_wheel_tab).getVisibility());
    }

    @Test
    public void aWheelOpensItsNoticeWhoseStoreButtonReportsTheDownload() throws Exception {
        open(0, true);
        openWheel(openRewards(3), 0);
        assertTrue(topPage() instanceof FortuneWheelNoticeFragment);

        // The store button opens a store view intent for the wheel's app and logs a download_app
        // analytics event. It also reports the app to the server under this installation's id, and
        // that report arrives asynchronously.
        activity.findViewById(R.id.appstore_btn).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.skyrunner", store.getDataString());
        assertTrue(AppTests.analyticsEvents(app).toString().contains("download_app"));
        final String installId = galnofen.android.DeviceIdentifiers.getInstallationId().getId();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getAppEvents(installId).toString().contains("com.example.skyrunner");
            }
        });
    }

    @Test
    public void withoutAGoogleAccountTheSignInPageComesFirstAndClosesOnceSignedIn() {
        open(0, false);
        openWheel(openRewards(3), 0);
        assertTrue(topPage() instanceof SignInFragment);

        // Drops the sign-in request already queued, so the account picked next answers the one the
        // sign-in button starts.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.sign_in_btn).performClick();
        AppTests.pickAccount(activity, "walker@example.com");
        shadowOf(Looper.getMainLooper()).idle();
        // Once signed in, the sign-in page gives way to the wheel's notice page.
        assertTrue(topPage() instanceof FortuneWheelNoticeFragment);
    }

    /**
     * Opens a wheel, closes its notice page and waits until a spin button is visible. The returned
     * view is the first spin_btn the activity finds.
     */
    private View wheelReady(RecyclerView list, int position) {
        View wheel = openWheel(list, position);
        activity.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View spin = activity.findViewById(R.id.spin_btn);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spin.getVisibility() == View.VISIBLE;
            }
        });
        return spin;
    }

    @Test
    public void tooFewCoinsShowTheMessageAndSpendNothing() {
        // 2000 steps give 2 coins, which is expected to be too few for the first wheel. The
        // snackbar must show not_enough_coins_msg, and no spend request may reach the server.
        open(2000, true);
        View spin = wheelReady(openRewards(3), 0);
        spin.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View text = activity.findViewById(android.support.design.R.id.snackbar_text);
                return text != null && ((TextView) text).getText().toString()
                        .equals(activity.getString(R.string.not_enough_coins_msg));
            }
        });
        assertTrue(server.getRequests("ext_ffwalletSpendCoins").isEmpty());
    }

    @Test
    public void aSpinSpendsTheCoinsLandsOnTheSliceAndPresentsEachReward() throws Exception {
        // 5000 steps give 5 coins and the balance after the spin is 2, so this spin costs 3.
        open(5000, true);
        View spin = wheelReady(openRewards(3), 0);
        spin.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.getRequests("ext_ffwalletSpendCoins").isEmpty()
                        && CoinBalanceStore.getInstance(app).getTotalCoins() == 2;
            }
        });
        // The slice the spin lands on arrives as manifestId in the spend request, and the reward
        // text is checked against it.
        String manifestId = server.getRequests("ext_ffwalletSpendCoins").get(0)
                .getJSONObject("params").getString("manifestId");
        // Seven seconds of main-looper time let the wheel finish turning before the reward page is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);

        assertTrue(topPage() instanceof PresentRewardFragment);
        String first = ((TextView) activity.findViewById(R.id.reward_desc)).getText().toString();
        assertEquals(manifestId.equals("sr_coins_small") ? "You won 100 Gold Coins!"
                : manifestId.equals("sr_coins_big") ? "You won 500 Gold Coins!" : "You won Star Outfit!", first);
        // The big-coins slice carries two rewards, shown one after the other, each dismissed with
        // the same button.
        if (manifestId.equals("sr_coins_big")) {
            activity.findViewById(R.id.dismiss_btn).performClick();
            assertEquals("You won 1 Speed Boost!",
                    ((TextView) activity.findViewById(R.id.reward_desc)).getText().toString());
        }
        activity.findViewById(R.id.dismiss_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the last dismiss no page is left on top, and the main screen shows the balance of
        // 2.
        assertTrue(topPage() == null);
        assertEquals("2", ((TextView) activity.findViewById(R.id.total_coins_number)).getText().toString());
    }
}
