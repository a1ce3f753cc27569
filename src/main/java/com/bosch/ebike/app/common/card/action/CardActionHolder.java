/*
 * Same shape as CardActionEventHolder, but the field is not final; with no setter, it still never
 * changes.
 */
package com.bosch.ebike.app.common.card.action;

import com.bosch.ebike.app.common.card.CardItem;

/**
 * Holds a single card item.
 */
public class CardActionHolder {
    private CardItem card;

    public CardActionHolder(final CardItem card) {
        this.card = card;
    }

    public CardItem getCard() {
        return card;
    }
}
