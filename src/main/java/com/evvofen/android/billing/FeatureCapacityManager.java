/*
 * Tracks per-feature usage limits, a use count and a time window, and keeps them in a private
 * SharedPreferences file. The single instance must be created by init() before getInstance() is
 * called. Its constructor first records the install time, then creates the features and loads
 * their saved counts. Each append() updates a feature's count and first-use time and writes both
 * back at once; isReachedLimit() checks them against the limits whenever it is asked.
 */
package com.evvofen.android.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvofen.android.internal.utils.PackageInstallInfo;

public class FeatureCapacityManager
{
    /**
     * Feature is an inner class so that getStartTime can read the manager's install time. A limit
     * of 0 or less turns that check off.
     */
    public class Feature
    {
        PeriodStartingFrom iPeriodStartingFrom;
        private String iFeatureId;
        private long iMaxCapacityCount;
        private long iCurrentCapacity;
        private long iFirstUseTime;
        private long iMaxTimeMS;

        public Feature(String aFeatureId, long aMaxCapacity, long aPeriodMS, PeriodStartingFrom aPeriodStartingFrom)
        {
            iFeatureId = aFeatureId;
            iMaxCapacityCount = aMaxCapacity;
            iMaxTimeMS = aPeriodMS;
            iPeriodStartingFrom = aPeriodStartingFrom;
        }

        public void appendOne()
        {
            append(1);
        }

        /**
         * A zero count is ignored, so it neither starts the first-use clock nor writes to storage.
         * Any other count is added and saved at once through apply().
         */
        public void append(float aAppendCount)
        {
            if(aAppendCount != 0)
            {
                iCurrentCapacity += aAppendCount;

                if(iFirstUseTime == 0)
                {
                    iFirstUseTime = System.currentTimeMillis();
                }

                save(getPref());
            }
        }

        public boolean isReachedLimit()
        {
            return isCapacityOver() || isTimeOver();
        }

        public boolean isCapacityOver()
        {
            return (hasCapacityLimit() && iCurrentCapacity >= iMaxCapacityCount);
        }

        public boolean isTimeOver()
        {
            if(hasTimeLimit())
            {
                long offset = getStartTime();
                // A start time of 0 means no period has begun, for example a FirstUse feature that
                // was never appended, so the time is not over.
                return (offset > 0 && offset + iMaxTimeMS < System.currentTimeMillis());
            }
            return false;
        }

        private boolean hasCapacityLimit()
        {
            return iMaxCapacityCount > 0;
        }

        private boolean hasTimeLimit()
        {
            return iMaxTimeMS > 0;
        }

        /**
         * Keys are prefixed with the feature id, for example
         * keyboard.correction_bar.CurrentCapacity; keys that are missing load as 0.
         */
        private void load(SharedPreferences aPref)
        {
            iCurrentCapacity = aPref.getLong(iFeatureId + ".CurrentCapacity", 0);
            iFirstUseTime = aPref.getLong(iFeatureId + ".FirstUseTime", 0);
        }

        private void save(SharedPreferences aPref)
        {
            SharedPreferences.Editor editor = aPref.edit();
            editor.putLong(iFeatureId + ".CurrentCapacity", iCurrentCapacity);
            editor.putLong(iFeatureId + ".FirstUseTime", iFirstUseTime);
            editor.apply();
        }

        public long getCurrentCapacity()
        {
            return iCurrentCapacity;
        }

        public long getStartTime()
        {
            // Installation uses the manager-wide install time, and FirstUse uses this feature's
            // first append time.
            return (iPeriodStartingFrom == PeriodStartingFrom.Installation) ? iInstallTime :  (iPeriodStartingFrom == PeriodStartingFrom.FirstUse)? iFirstUseTime : 0;
        }

    }

    private enum PeriodStartingFrom { FirstUse, Installation }

    private final Context iContext;
    private long iInstallTime;
    private boolean iUpgradingUser;
    public final Feature CorrectionBarFeature;
    private static final String TAG = FeatureCapacityManager.class.getSimpleName();
    private static final boolean DBG = false;
    private static FeatureCapacityManager sInstance;

    /**
     * Only the first call creates the instance; later calls, even with another Context, change
     * nothing.
     */
    public static void init(Context aContext)
    {
        if(sInstance == null)
            sInstance = new FeatureCapacityManager(aContext);
    }

    public static FeatureCapacityManager getInstance()
    {
        if(sInstance == null)
            throw  new NullPointerException("FeatureCapacityManager not initialized - did you forget to call init()?");
        else
            return sInstance;
    }

    private FeatureCapacityManager(Context aContext)
    {
        iContext = aContext;
        initInstallParams();

        // The limit is reached after 15 uses or 7 days (604,800,000 ms) from installation,
        // whichever comes first.
        CorrectionBarFeature = new Feature("keyboard.correction_bar", 15, 7 * 24 * 60 * 60 * 1000L, PeriodStartingFrom.Installation);

        Feature[] features = new Feature[]{CorrectionBarFeature};
        SharedPreferences pref = getPref();
        for (Feature feature : features)
            feature.load(pref);
    }

    private void initInstallParams()
    {
        PackageInstallInfo packageInstallInfo = new PackageInstallInfo(iContext);
        iUpgradingUser = packageInstallInfo.isUpgrade();

        // The install time is computed once and stored, so later runs keep the same value. An
        // upgraded install counts from its last update time, and a fresh one from its first
        // install time.
        iInstallTime = getPref().getLong("install-time", 0);
        if(iInstallTime == 0)
        {
            iInstallTime = packageInstallInfo.isUpgrade() ? packageInstallInfo.getLastUpdateTime() : packageInstallInfo.getFirstInstallTime();
            getPref().edit().putLong("install-time", iInstallTime).apply();
        }
    }

    private SharedPreferences getPref()
    {
        return iContext.getSharedPreferences("feature-capacity-manager", Context.MODE_PRIVATE);
    }
}
