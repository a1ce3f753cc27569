package com.bosch.ebike.app.common.card.action;

import com.bosch.ebike.app.common.card.CardItem;

import java.util.List;

/**
 * Used to denote a list of card items
 */
public class CardActionList {
    private final List<CardItem> cards;

    public CardActionList(final List<CardItem> cards) {
        this.cards = cards;
    }

    public List<CardItem> getCards() {
        return cards;
    }
}
