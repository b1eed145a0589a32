/*
 * Keeps a fixed map from source package names to display labels and returns a fixed list of three
 * source names; neither reads the other.
 */
package com.priteren.google.ffwallet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describe names for various step sources.
 */

class StepSourceNames {
    private static final Map<String, String> sourceLabels = new HashMap<String, String>() {{
        put("com.fitbit.FitbitMobile", "Google Fit");
        put("com.fitnesskeeper.runkeeper.pro", "Google Fit");
    }};

    static List<String> getSourceNames() {
        return Arrays.asList("Google Fit", "Google Fit", "Google Fit");
    }
}
