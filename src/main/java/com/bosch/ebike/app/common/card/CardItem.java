package com.bosch.ebike.app.common.card;

/**
 * An item of the feed. Items are ordered by {@link #compareWith(CardItem)}: higher priority
 * first, then the later start time first.
 */
@SuppressWarnings("rawtypes")
public interface CardItem extends Comparable {

	/**
	 * The kind of card, which decides how it is shown.
	 */
	enum CardType {
		GENERIC,
		STATISTICS
	}

	CardType getType();

	long getStartTime();

	/**
	 * The card's id, which is also its row id in the card table.
	 */
	long getEndTime();

	int getPriority();

	/**
	 * Hidden cards are the ones a user dismissed.
	 */
	boolean isVisible();

	/**
	 * Negative when this item comes before the other in the feed, following the Comparable sign
	 * convention.
	 */
	int compareWith(CardItem another);

	/**
	 * Casts without checking, so comparing with anything that is not a CardItem throws
	 * ClassCastException.
	 */
	@Override
	default int compareTo(Object another) {
		return compareWith((CardItem) another);
	}
}
