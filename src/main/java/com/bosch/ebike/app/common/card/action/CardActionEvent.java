/*
 * Immutable pair of a button action string and the CardItem it belongs to, with getters and a
 * readable toString.
 */
package com.bosch.ebike.app.common.card.action;

import com.bosch.ebike.app.common.card.CardItem;

public class CardActionEvent {
    private final String buttonAction;
    private final CardItem card;

    public CardActionEvent(final String buttonAction, final CardItem card) {
        this.buttonAction = buttonAction;
        this.card = card;
    }

    public String getButtonAction() {
        return buttonAction;
    }

    public CardItem getCard() {
        return card;
    }

    /**
     * The card comes before the action in the text, the reverse of the constructor order.
     */
    @Override
    public String toString() {
        return "CardActionEvent{" +
                "card=" + card +
                ", buttonAction='" + buttonAction + '\'' +
                '}';
    }
}
