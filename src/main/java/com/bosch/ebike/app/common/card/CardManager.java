package com.bosch.ebike.app.common.card;

import android.content.Context;
import android.database.SQLException;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.card.action.CardActionEventHolder;
import com.bosch.ebike.app.common.card.action.CardActionHolder;
import com.bosch.ebike.app.common.card.action.CardActionList;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.NewsArticle;
import com.bosch.ebike.app.common.util.AppLog;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Keeps the feed cards in the local store and tells the feed about every change on the event bus:
 * a full list as CardActionList, an added or replaced card as CardActionHolder and a removed card
 * as CardActionEventHolder. As a sync target it turns new news articles into news cards.
 */
public class CardManager extends SyncTarget {

    private static final String TAG = "c";

    /**
     * Attribute key by which cards are found, replaced and removed.
     */
    private static final String LABEL = "label";

    private final Context context;
    private final Persister persister;
    private final RestClient restClient;
    private final EventBus eventBus;
    private final ScheduledExecutorService executor;

    public CardManager(Context context, Persister persister, RestClient restClient, EventBus eventBus,
                       ScheduledExecutorService executor) {
        this.context = context;
        this.persister = persister;
        this.restClient = restClient;
        this.eventBus = eventBus;
        this.executor = executor;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Whether at least one stored card carries the given label.
     */
    public boolean hasCards(String label) {
        return !persister.queryCardsByAttribute(LABEL, label).isEmpty();
    }

    /**
     * Stores the card and posts it. A card whose label is already stored replaces that card and
     * keeps its id, so the feed updates it in place instead of showing it twice.
     */
    public void addCard(FeedCard card) {
        FeedCard toSave = card;
        // A card without a label skips the lookup and is saved as given.
        String label = card.getAttribute(LABEL);
        if (label != null) {
            List<CardItem> existing = persister.queryCardsByAttribute(LABEL, label);
            if (!existing.isEmpty()) {
                // Takes the stored card's id, which getEndTime returns. When several cards share
                // the label, the first one returned is the one replaced.
                toSave = new FeedCard.Builder(card).setId(existing.get(0).getEndTime()).build();
            }
        }
        // The card returned by saveCard is posted, not the argument, so subscribers get the saved
        // form with its id.
        FeedCard saved = persister.saveCard(toSave);
        eventBus.post(new CardActionHolder(saved));
    }

    /**
     * Deletes every stored card with the given label and posts each removal.
     */
    public void removeCardsByLabel(String label) {
        for (CardItem card : persister.queryCardsByAttribute(LABEL, label)) {
            // Cast: cards found by label must be FeedCards; any other CardItem here throws
            // ClassCastException.
            persister.deleteCard((FeedCard) card);
            // One removal event per card, posted right after that card is deleted.
            eventBus.post(new CardActionEventHolder(card));
        }
    }

    /**
     * Loads the visible cards in the background and posts them as one CardActionList.
     */
    public void requestAllCards() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventBus.post(new CardActionList(persister.queryVisibleCards()));
            }
        });
    }

    /**
     * Posts the stored statistics card, if there is one, as an added card.
     */
    public void requestStatusCard() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StatisticsCard statistics = persister.getStatistics();
                // With no stored statistics card nothing is posted, so subscribers get no event at
                // all.
                if (statistics != null) {
                    eventBus.post(new CardActionHolder(statistics));
                }
            }
        });
    }

    /**
     * Saves a dismissed card as hidden in the background, so it is not loaded again, and posts its
     * removal.
     */
    public void saveCardAsync(final FeedCard card) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                persister.setCardVisibility(card, false);
                eventBus.post(new CardActionEventHolder(card));
            }
        });
    }

    @Override
    public boolean supportsType(SyncType type) {
        return type == SyncType.CARDS;
    }

    @Override
    public void performSync(SyncType type) {
        // Every other type is ignored, even if a caller skips supportsType.
        if (type != SyncType.CARDS) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchNews();
            }
        });
    }

    @Override
    public void performSyncWith(SyncType type, String detail) {
        // The detail is ignored; this runs the same cards sync as performSync.
        performSync(type);
    }

    /**
     * Stores every article not seen before and adds a news card for it.
     */
    private void fetchNews() {
        try {
            // Retrofit's execute() blocks until the response arrives, so this must run on the
            // executor and never on the main thread.
            Response<List<NewsArticle>> response = restClient.getMainService().getNews(true).execute();
            List<NewsArticle> articles = response.body();
            // A failed status or a missing body stops here; nothing is stored and no card is
            // added.
            if (!response.isSuccessful() || articles == null) {
                AppLog.warn(TAG, "Failed to fetch news, code " + response.code());
                return;
            }
            // Known ids are read once per fetch. An article already stored is skipped, so a later
            // fetch does not add its card again.
            Set<String> knownIds = persister.getNewsEntryIds();
            for (NewsArticle article : articles) {
                NewsItem item = NewsItem.fromRest(article);
                if (!knownIds.contains(item.getId())) {
                    // Saved before its card is added, so the article counts as known on the next
                    // fetch even if adding the card throws.
                    persister.saveNewsEntry(item);
                    addCard(CardFactory.newsCard(item, context));
                }
            }
        } catch (IOException e) {
            // Network failures are only logged; the articles are fetched again on the next cards
            // sync.
            AppLog.warn(TAG, "Failed to fetch news: ", e);
        } catch (SQLException e) {
            // A storage failure ends the loop, so the articles after the failing one are handled
            // on the next sync.
            AppLog.warn(TAG, "Failed to store news: ", e);
        }
    }
}
