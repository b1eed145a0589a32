package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server APIs on the Galnofen backend (not available): each user's
 * wallet and the fortune wheels. Steps reported per date earn one coin per full STEP_GOAL steps of
 * that day; only steps newly reported earn, so reporting a day again pays the difference. A spin
 * costs the price of the wheel holding the reward bundle hit and hands out that bundle's
 * manifest of rewards. The wheels, the wheel manifests (named lists of wheels) and the reward
 * manifests are the data file wheels/wheels.json, with {base} standing for this server's address.
 */
class FfwalletApis {
    static final String WHEELS_DIR = "stubs/galnofen-backend/wheels";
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
    private final JSONObject wheels;

    FfwalletApis(String baseUrl) {
        try {
            String text = new String(Files.readAllBytes(new File(WHEELS_DIR, "wheels.json").toPath()),
                    StandardCharsets.UTF_8);
            wheels = new JSONObject(text.replace("{base}", baseUrl));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the wheels", e);
        }
    }

    /**
     * The wheels a manifest lists by title, or null for an unknown manifest.
     */
    JSONArray getWheelManifest(String name) throws JSONException {
        JSONArray titles = wheels.getJSONObject("manifests").optJSONArray(name);
        if (titles == null) {
            return null;
        }
        JSONArray all = wheels.getJSONArray("wheels");
        JSONArray listed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            for (int j = 0; j < titles.length(); j++) {
                if (all.getJSONObject(i).getString("title").equals(titles.getString(j))) {
                    listed.put(all.getJSONObject(i));
                }
            }
        }
        return listed;
    }

    void register(BackendServer server) {
        server.addCustomApi("ext_ffwalletReportDailySteps", new BackendServer.CustomApi() {
            @Override
            public JSONObject call(String installId, JSONObject params) throws BackendServer.ApiError, JSONException {
                return reportDailySteps(params);
            }
        });
        server.addCustomApi("ext_ffwalletSpendCoins", new BackendServer.CustomApi() {
            @Override
            public JSONObject call(String installId, JSONObject params) throws BackendServer.ApiError, JSONException {
                return spendCoins(params);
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

    private JSONObject spendCoins(JSONObject params) throws BackendServer.ApiError, JSONException {
        Wallet wallet = wallet(params);
        String manifestId = params.getString("manifestId");
        JSONObject manifest = wheels.getJSONObject("rewards").optJSONObject(manifestId);
        int price = -1;
        JSONArray list = wheels.getJSONArray("wheels");
        for (int i = 0; i < list.length() && price < 0; i++) {
            JSONArray bundles = list.getJSONObject(i).getJSONArray("rewardBundles");
            for (int j = 0; j < bundles.length(); j++) {
                if (bundles.getJSONObject(j).getString("id").equals(manifestId)) {
                    price = list.getJSONObject(i).getInt("price");
                }
            }
        }
        synchronized (wallet) {
            if (price < 0 || manifest == null) {
                throw new BackendServer.ApiError("UNKNOWN_MANIFEST", manifestId, wallet.balance());
            }
            if (wallet.ttlCoins - wallet.totalCoinsSpent < price) {
                throw new BackendServer.ApiError("NOT_ENOUGH_COINS", "The wheel costs " + price, wallet.balance());
            }
            wallet.totalCoinsSpent += price;
            return wallet.balance().put("manifest", new JSONObject(manifest.toString()).put("id", manifestId));
        }
    }
}
