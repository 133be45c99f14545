/*
 * Records how long store loading takes, along with where the load was triggered from and why
 * prefetched data was cleared. Construction starts the clock, and finishLoading sets the overall
 * duration in milliseconds. The per-step timing fields and the clear reason are public and are
 * left for callers to fill.
 */
package com.evvofen.android.internal.store;

public class StoreLoadingTimeMeasure {
    public long startBillingService;
    public long loadBillingProducts;
    public long loadBillingUserPurchases;
    public long loadGingerStore;
    public long overallStoreLoading;
    public String loadTriggeredFrom;
    public String prefetchDataClearReason;
    
    private long startTime;

    public StoreLoadingTimeMeasure(String loadTriggeredFrom) {
        startTime = System.currentTimeMillis();
        this.loadTriggeredFrom = loadTriggeredFrom;
    }

    /**
     * Can be called more than once, and each call measures again from construction.
     */
    public void finishLoading() {
        overallStoreLoading = System.currentTimeMillis() - startTime;
    }
}
