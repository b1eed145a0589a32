package backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server APIs on the Galnofen backend (not available): each user's
 * wallet. Steps reported per date earn one coin per full STEP_GOAL steps of that day; only steps
 * newly reported earn, so reporting a day again pays the difference.
 */
class FfwalletApis {
    static final int STEP_GOAL = 1000;
    /**
     * More steps than anyone walks in a day.
     */
    static final long MAX_DAILY_STEPS = 100000;

    private static class Wallet {
        final Map<String, Long> stepsByDate = new HashMap<>();
        double ttlCoins;
        double totalCoinsSpent;

        JSONObject balance() throws JSONException {
            return new JSONObject().put("ttlCoins", ttlCoins).put("totalCoinsSpent", totalCoinsSpent);
        }
    }

    private final Map<String, Wallet> wallets = new HashMap<>();

    void register(BackendServer server) {
        server.addCustomApi("ext_ffwalletReportDailySteps", new BackendServer.CustomApi() {
            @Override
            public JSONObject call(String installId, JSONObject params) throws BackendServer.ApiError, JSONException {
                return reportDailySteps(params);
            }
        });
    }

    private synchronized Wallet wallet(JSONObject params) throws BackendServer.ApiError {
        String userId = params.optString("userId");
        if (userId.isEmpty()) {
            throw new BackendServer.ApiError("NO_USER", "A signed-in user is needed", null);
        }
        Wallet wallet = wallets.get(userId);
        if (wallet == null) {
            wallet = new Wallet();
            wallets.put(userId, wallet);
        }
        return wallet;
    }

    private JSONObject reportDailySteps(JSONObject params) throws BackendServer.ApiError, JSONException {
        Wallet wallet = wallet(params);
        synchronized (wallet) {
            String date = params.getString("date");
            long steps = params.getLong("steps");
            if (steps < 0 || steps > MAX_DAILY_STEPS) {
                throw new BackendServer.ApiError("ILLEGAL_STEPS", steps + " steps on " + date, wallet.balance());
            }
            Long before = wallet.stepsByDate.get(date);
            long earlier = before == null ? 0 : before;
            double coinsEarned = Math.max(0, steps / STEP_GOAL - earlier / STEP_GOAL);
            wallet.stepsByDate.put(date, Math.max(steps, earlier));
            wallet.ttlCoins += coinsEarned;
            return wallet.balance().put("coinsEarned", coinsEarned);
        }
    }
}
