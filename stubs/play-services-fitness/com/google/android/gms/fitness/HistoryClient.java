/*
 * Stand-in for Google Fit's history client (Google Fit is not served), a device/server: it keeps
 * the data points inserted into it (as the phone's sensors would record them) in the app's own
 * SharedPreferences "google_fit_history", and answers reads from them: raw points in a time
 * range, sums per time bucket, and today's total. A point belongs to the period its start time
 * falls in. A read fails with SIGN_IN_REQUIRED (4) unless the account was granted read access to
 * every type it names. See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    /** Sums are Fit's own points. */
    private static final String FIT_PACKAGE = "com.google.android.gms";
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    private final SharedPreferences prefs;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.prefs = context.getSharedPreferences("google_fit_history", Context.MODE_PRIVATE);
        this.account = account;
    }

    /** Records the points as the phone's sensors would, so it needs no permission. */
    public Task<Void> insertData(DataSet dataSet) {
        try {
            JSONArray stored = new JSONArray(prefs.getString("points", "[]"));
            for (DataPoint point : dataSet.getDataPoints()) {
                DataType type = point.getDataType();
                stored.put(new JSONObject()
                        .put("type", type.getName())
                        .put("package", point.getOriginalDataSource().getAppPackageName())
                        .put("start", point.getStartTime(MS))
                        .put("end", point.getEndTime(MS))
                        .put("value", point.getValue(type.getFields().get(0)).asInt()));
            }
            prefs.edit().putString("points", stored.toString()).apply();
            return Tasks.forResult(null);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Raw points of each read type within the range (end included), and, when bucketed, one
     * bucket per period from the start, each with a set per aggregated type holding the period's
     * sum (an empty set when the period has no points).
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataType> types = new ArrayList<>(request.getDataTypes());
        types.addAll(request.getAggregatedDataTypes());
        if (!canRead(types)) {
            return signInRequired();
        }
        long start = request.getStartTime(MS);
        long end = request.getEndTime(MS) + 1;
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            DataSet dataSet = DataSet.create(fitSource(type));
            for (DataPoint point : points(type, start, end)) {
                dataSet.add(point);
            }
            dataSets.add(dataSet);
        }
        List<Bucket> buckets = new ArrayList<>();
        long bucketLength = request.getBucketDuration(MS);
        for (long from = start; bucketLength > 0 && from < end; from += bucketLength) {
            long to = Math.min(from + bucketLength, end);
            List<DataSet> sums = new ArrayList<>();
            for (DataType type : request.getAggregatedDataTypes()) {
                sums.add(sum(type, from, to));
            }
            buckets.add(new Bucket(sums));
        }
        return Tasks.forResult(new DataReadResponse(dataSets, buckets));
    }

    /** Today's points of the type summed into one point; an empty set when there are none. */
    public Task<DataSet> readDailyTotal(DataType type) {
        List<DataType> types = new ArrayList<>();
        types.add(type);
        if (!canRead(types)) {
            return signInRequired();
        }
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return Tasks.forResult(sum(type, start, day.getTimeInMillis()));
    }

    private boolean canRead(List<DataType> types) {
        FitnessOptions.Builder options = FitnessOptions.builder();
        for (DataType type : types) {
            options.addDataType(type, FitnessOptions.ACCESS_READ);
        }
        return account != null && GoogleSignIn.hasPermissions(account, options.build());
    }

    private static <T> Task<T> signInRequired() {
        return Tasks.forException(
                new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    private static DataSource fitSource(DataType type) {
        return new DataSource.Builder().setDataType(type).setAppPackageName(FIT_PACKAGE).build();
    }

    /** The stored points of the type that start in [from, to). */
    private List<DataPoint> points(DataType type, long from, long to) {
        List<DataPoint> points = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs.getString("points", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject json = stored.getJSONObject(i);
                long start = json.getLong("start");
                if (!json.getString("type").equals(type.getName()) || start < from || start >= to) {
                    continue;
                }
                DataSet source = DataSet.create(new DataSource.Builder().setDataType(type)
                        .setAppPackageName(json.optString("package", null)).build());
                DataPoint point = source.createDataPoint()
                        .setTimeInterval(start, json.getLong("end"), MS);
                point.getValue(type.getFields().get(0)).setInt(json.getInt("value"));
                points.add(point);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Stored Fit points cannot be read", e);
        }
        return points;
    }

    private DataSet sum(DataType type, long from, long to) {
        DataSet dataSet = DataSet.create(fitSource(type));
        List<DataPoint> points = points(type, from, to);
        if (!points.isEmpty()) {
            Field field = type.getFields().get(0);
            int total = 0;
            for (DataPoint point : points) {
                total += point.getValue(field).asInt();
            }
            DataPoint point = dataSet.createDataPoint().setTimeInterval(from, to, MS);
            point.getValue(field).setInt(total);
            dataSet.add(point);
        }
        return dataSet;
    }
}
