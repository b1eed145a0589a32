/*
 * Stand-in for Google Fit's read response (Google Fit is not served): the raw data sets and the
 * buckets that HistoryClient.readData answers with. See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public final class DataReadResponse {
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets) {
        this.dataSets = dataSets;
        this.buckets = buckets;
    }

    /** The raw points read for that type, or null when the request did not read it. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType() == dataType) {
                return dataSet;
            }
        }
        return null;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** A read that fails ends its Task with an ApiException, so a response is always a success. */
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
