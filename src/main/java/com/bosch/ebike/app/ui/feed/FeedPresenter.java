/*
 * Keeps the feed's card list in step with CardManager and turns card button actions into FeedView
 * navigation. It registers on the EventBus when a view attaches and handles every card and user
 * event on the main thread. A full list replaces the cache, single cards are added, replaced or
 * removed, and the view is told of the same change. The cache outlives the view, so a reattached
 * view sees the last known cards while fresh ones are requested.
 */
package com.bosch.ebike.app.ui.feed;

import android.content.Context;
import android.widget.Toast;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.card.CardItem;
import com.bosch.ebike.app.common.card.CardManager;
import com.bosch.ebike.app.common.card.FeedCard;
import com.bosch.ebike.app.common.card.action.CardActionEvent;
import com.bosch.ebike.app.common.card.action.CardActionEventHolder;
import com.bosch.ebike.app.common.card.action.CardActionHolder;
import com.bosch.ebike.app.common.card.action.CardActionList;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.event.RideListResult;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedPresenter implements PresenterBase<FeedView> {
    private static final String TAG = "c";

    /**
     * Mirrors the cards the view shows. Single additions go to the front, while the adapter
     * applies its own sort.
     */
    private final List<CardItem> cards = new ArrayList<>();
    private final UserManager userManager;
    private final CardManager cardService;
    private final SyncManager syncManager;
    private final EventBus eventBus;
    private final Context context;

    private FeedView view;
    /**
     * Set while a geolocation save started here is pending, so only that request's failure
     * produces an error dialog.
     */
    private boolean awaitingUserUpdate;

    FeedPresenter(UserManager userManager,
                  CardManager cardService,
                  SyncManager syncManager,
                  EventBus eventBus, Context context) {
        this.userManager = userManager;
        this.cardService = cardService;
        this.syncManager = syncManager;
        this.eventBus = eventBus;
        this.context = context;
    }

    @Override
    public void attachView(FeedView view) {
        this.view = view;

        // The guard prevents a second register call, which EventBus rejects, when attachView runs
        // again without detachView in between.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        cardService.requestAllCards();

        // Cached cards are shown right away; the response to requestAllCards arrives later as a
        // CardActionList and replaces them.
        if (!cards.isEmpty()) {
            showCards(cards);
        }
    }

    @Override
    public void detachView() {
        eventBus.unregister(this);
        view = null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Only true does anything; false leaves the stored user setting unchanged. The dialog is shown
     * first so that the completion or failure event can close it.
     */
    void setGeolocationEnabled(boolean greyedOut) {
        if (greyedOut) {
            view.showGeoDialog(R.string.general_saving_geo_setting);
            awaitingUserUpdate = true;
            // A copy of the current user with the geo flag set is built and handed to
            // userManager.handleAuthError.
            User newUser = new User.UserBuilder(userManager.getCurrentUser()).setGeoDataAllowed(greyedOut).build();
            userManager.handleAuthError(newUser);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateRequestFailedEvent(UserUpdateRequestFailedEvent event) {
        // The dialog is dismissed on any failure, but the error is shown only when the request
        // came from setGeolocationEnabled.
        view.dismissGeoDialog();
        if (awaitingUserUpdate) {
            view.showError(event.getErrorCode());
            awaitingUserUpdate = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateCompletedEvent(UserUpdateCompletedEvent event) {
        awaitingUserUpdate = false;
        view.dismissGeoDialog();
    }

    private void showCards(List<CardItem> cards) {
        if (view == null) {
            AppLog.error(TAG, "showCards: 'view' should not be null");
            return;
        }

        view.showCards(cards);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardsLoaded(CardActionList cardActionHolder) {
        // The whole cache is replaced, and then a status card is requested from the card service.
        cards.clear();
        cards.addAll(cardActionHolder.getCards());

        cardService.requestStatusCard();

        if (view != null) {
            showCards(cards);
        } else {
            AppLog.error(TAG, "onCardsLoaded: 'view' should not be null");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardAdded(CardActionHolder cardActionHolder) {
        CardItem newCard = cardActionHolder.getCard();

        boolean cardReplaced = false;
        // Cards with equal end times count as the same card. The break right after remove is
        // required, because continuing a for-each loop after changing the list throws
        // ConcurrentModificationException.
        for (CardItem card : cards) {
            if (card.getEndTime() == newCard.getEndTime()) {
                cardReplaced = true;
                cards.remove(card);
                break;
            }
        }

        // The new card always goes to index 0 here; cardReplaced tells the view whether to move an
        // existing entry or add a new one.
        cards.add(0, newCard);

        if (view != null) {
            view.addOrUpdateCard(newCard, cardReplaced);
        } else {
            AppLog.error(TAG, "onCardAdded: 'view' should not be null");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardRemoved(CardActionEventHolder cardActionHolder) {
        CardItem removedCard = cardActionHolder.getCard();
        // The cache removes by equals, while the view removes by end time.
        cards.remove(removedCard);

        if (view != null) {
            view.removeCard(removedCard);
        } else {
            AppLog.error(TAG, "onCardRemoved: 'view' should not be null");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardActionEvent(CardActionEvent event) {
        String buttonAction = event.getButtonAction();
        // A switch on a null string throws NullPointerException, so a null action is rejected
        // first.
        if (buttonAction == null) {
            AppLog.error(TAG, "Cannot handle null button action.");
            return;
        }

        switch (buttonAction) {
            case "com.bosch.bsa.ACTION_LEARN_MORE":
                view.openHelp();
                break;
            case "com.bosch.bsa.ACTION_REGISTER_DEVICE":
                view.openDeviceRegistration();
                break;
            case "com.bosch.bsa.ACTION_ENABLE_BLUETOOTH":
                view.openBluetoothSettings();
                break;
            case "com.bosch.bsa.ACTION_ONGOING_ACTIVITY":
                // No view call is made for this action; only the sync manager is asked to publish
                // rides.
                syncManager.publishRides();
                break;
            case "com.bosch.bsa.ACTION_NEWS_READ_MORE":
                // The cast assumes this action is attached only to FeedCards.
                FeedCard newsCard = (FeedCard) event.getCard();
                view.openNews(newsCard);
                break;
            case "com.bosch.bsa.ACTION_ACTIVATE_GEOLOCATION":
                view.showLegal("SERVICE_TYPE_GEOLOCATION");
                break;
            case "com.bosch.bsa.ACTION_SHOP.LOCK_SERVICE":
                view.openShop();
                break;
            default:
                AppLog.warn(TAG, "Unknown card action type: " + buttonAction);
        }
    }

    /**
     * Reached by a swipe. Only FeedCards are saved; other card types are ignored.
     */
    void onCardClicked(CardItem item) {
        if (item instanceof FeedCard) {
            cardService.saveCardAsync((FeedCard) item);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOngoingRideHeaderListLoadedEvent(RideListResult result) {
        // Opens the first ride in the result. An empty result shows a toast with the application
        // context instead.
        List<Ride> rides = new ArrayList<>(result.getRides());

        if (!rides.isEmpty()) {
            view.openRideDetails(rides.get(0));
        } else {
            Toast.makeText(context, "Could not find Activity Details.", Toast.LENGTH_SHORT)
                    .show();
        }

    }
}
