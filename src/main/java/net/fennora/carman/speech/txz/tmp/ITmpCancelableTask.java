package net.fennora.carman.speech.txz.tmp;

/**
 * The handle of one app search, handed back to cancelSearch.
 */
public class ITmpCancelableTask {
}
