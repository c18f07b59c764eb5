/*
 * Receives the outcome of an app search: onResult with hits, or onEmpty when none.
 */
package net.fennora.carman.speech.txz.tmp;

public interface ITmpAppInfoSearchListener {
    void onResult(ITmpDataAppSearchResult result);

    void onEmpty();
}
