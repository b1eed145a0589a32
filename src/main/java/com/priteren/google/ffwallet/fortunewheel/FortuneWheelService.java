/*
 * Retrofit endpoint that GETs a manifest by name relative to the base URL and returns the unparsed
 * body.
 */
package com.priteren.google.ffwallet.fortunewheel;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface FortuneWheelService {
    @GET("{manifestName}")
    Call<ResponseBody> fetchManifest(@Path("manifestName") String name);
}
