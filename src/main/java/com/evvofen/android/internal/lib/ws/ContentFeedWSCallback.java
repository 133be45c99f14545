package com.evvofen.android.internal.lib.ws;

/**
 * Callbacks of a content feed call; onSuccess gets a SectionsResult or an ArticlesResult.
 */
public interface ContentFeedWSCallback extends GingerWSCallback {
}
