/*
 * Carries one CardItem in a final field set at construction, and returns it as is, without
 * copying.
 */
package com.bosch.ebike.app.common.card.action;

import com.bosch.ebike.app.common.card.CardItem;

/**
 * Holds a single card item.
 */
public class CardActionEventHolder {
    private final CardItem card;

    public CardActionEventHolder(final CardItem card) {
        this.card = card;
    }

    public CardItem getCard() {
        return card;
    }
}
