package net.fennora.carman.speech.txz.tmp;

/**
 * The app side of the voice engine's app results: search by name, open and exit an item.
 */
public interface ITmpIAppManager {
    ITmpCancelableTask doSearch(ITmpDataAppSearchRequest request, ITmpAppInfoSearchListener listener);

    void cancelSearch(ITmpCancelableTask task);

    void openApp(ITmpDataAppItem item);

    void exitApp(ITmpDataAppItem item);
}
