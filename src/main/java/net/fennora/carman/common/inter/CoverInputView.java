package net.fennora.carman.common.inter;

/**
 * A view on the cover root that takes typed input for a search field; cleared with the field.
 */
public interface CoverInputView {
    void clearInputContent();
}
