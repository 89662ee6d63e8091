/* Stand-in for Google Play services' com.google.android.gms.location.Geofence (outside code): a circular
 * region with an id, the transitions to report and an expiry, made with its Builder. */
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String mRequestId;
    private final int mTransitionTypes;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;

    private Geofence(Builder b) {
        mRequestId = b.mRequestId;
        mTransitionTypes = b.mTransitionTypes;
        mLatitude = b.mLatitude;
        mLongitude = b.mLongitude;
        mRadius = b.mRadius;
        mExpirationDuration = b.mExpirationDuration;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static final class Builder {
        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            mExpirationDuration = millis;
            return this;
        }

        /**
         * Builds with no checks, and with NEVER_EXPIRE when no expiry was set; the library's
         * builder throws IllegalArgumentException when the request id, transition types, region or
         * expiry is missing.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
