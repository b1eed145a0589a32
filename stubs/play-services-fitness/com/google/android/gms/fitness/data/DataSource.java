/*
 * Stand-in for Google Fit's data source (Google Fit is not served): the data type and the app
 * that recorded the points (none for the phone's own sensors). See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness.data;

public final class DataSource {
    private final DataType dataType;
    private final String appPackageName;

    private DataSource(DataType dataType, String appPackageName) {
        this.dataType = dataType;
        this.appPackageName = appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public static final class Builder {
        private DataType dataType;
        private String appPackageName;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public DataSource build() {
            return new DataSource(dataType, appPackageName);
        }
    }
}
