/*
 * Stand-in for Google Fit's bucket (Google Fit is not served): the aggregated data sets of one
 * time period of a read. See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {
    private final List<DataSet> dataSets;

    public Bucket(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    /** The bucket's set of that type, or null when the read did not aggregate it. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType() == dataType) {
                return dataSet;
            }
        }
        return null;
    }
}
