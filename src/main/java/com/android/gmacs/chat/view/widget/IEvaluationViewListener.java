package com.android.gmacs.chat.view.widget;

/**
 * Told when a choice on an evaluation card changed, so the card is drawn again.
 */
public interface IEvaluationViewListener {
    void refreshUI();
}
