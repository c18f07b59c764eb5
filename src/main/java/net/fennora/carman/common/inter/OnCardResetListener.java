package net.fennora.carman.common.inter;

/**
 * Hears that the home cards were reset (state 0: done).
 */
public interface OnCardResetListener {
    void onResetCard(int state);
}
