/*
 * Holds the ordered list of cards shown by the RecyclerView and maps each card to one of two row
 * layouts by its type. A card's end time serves as its stable item id and as the key for removal
 * and replacement. Every change calls notifyDataSetChanged, which also triggers the fragment's
 * empty-state observer.
 */
package com.bosch.ebike.app.ui.feed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.card.CardItem;
import com.bosch.ebike.app.common.card.FeedCard;
import com.bosch.ebike.app.common.card.StatisticsCard;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<CardItem> items = new ArrayList<>();
    private static final String TAG = "a";
    private final EventBus eventBus;

    public FeedAdapter(Activity activity, EventBus eventBus) {
        super();
        this.activity = activity;
        this.eventBus = eventBus;
        // Stable ids come from getItemId, so no two cards in the list may share an end time.
        setHasStableIds(true);
    }

    public void setCards(final List<CardItem> cards) {
        items.clear();
        items.addAll(cards);
        notifyDataSetChanged();
    }

    private Activity activity;

    /**
     * A linear scan finds the first card whose end time equals itemId. It returns false and leaves
     * the list untouched when none matches.
     */
    public boolean removeCard(long itemId) {
        int position = -1;
        for (CardItem item : items) {
            if (item.getEndTime() == itemId) {
                position = items.indexOf(item);
                break;
            }
        }

        if (position == -1) {
            return false;
        }

        items.remove(position);
        notifyDataSetChanged();
        return true;
    }

    public void addCard(CardItem card) {
        items.add(0, card);
        // The card is inserted first and the list is then sorted by CardItem's ordering. Because
        // Collections.sort is stable, the new card stays ahead of any cards that compare equal to
        // it.
        Collections.sort(items);
        notifyDataSetChanged();
    }

    public void moveCardToTop(CardItem card) {
        // The card is re-added only if an entry with this end time was present. It then lands
        // wherever the sort puts it, not necessarily at index 0.
        if (removeCard(card.getEndTime())) {
            addCard(card);
        }
    }

    public CardItem getCard(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Types 0 and 1 are the values produced by getItemViewType; any other value throws.
        if (viewType == 0) {
            View itemView = layoutInflater.inflate(R.layout.generic_card_item, viewGroup, false);
            return new CardViewHolder(activity, itemView, eventBus);
        } else if (viewType == 1) {
            View itemView = layoutInflater.inflate(R.layout.statistics_card_item, viewGroup, false);
            return new StatisticsViewHolder(activity, itemView);
        } else {
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type picks the cast, so a GENERIC item must be a FeedCard and a STATISTICS
        // item a StatisticsCard, or the cast fails.
        if (holder instanceof CardViewHolder) {
            ((CardViewHolder) holder).bind((FeedCard) items.get(position));
        } else if (holder instanceof StatisticsViewHolder) {
            ((StatisticsViewHolder) holder).bind((StatisticsCard) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getEndTime();
    }

    @Override
    public int getItemViewType(int position) {
        CardItem.CardType type = items.get(position).getType();
        if (type == CardItem.CardType.GENERIC) {
            return 0;
        } else if (type == CardItem.CardType.STATISTICS) {
            return 1;
        } else {
            throw new IllegalArgumentException("Wrong type at position: " + position);
        }
    }
}
