/*
 * Hosts the card feed: it sets up the RecyclerView with a FeedAdapter and a swipe handler, and
 * implements FeedView so FeedPresenter can push card changes and request dialogs, errors and
 * navigation. The presenter is created in onCreate, attached when the view is inflated and
 * detached only in onDestroy, so its card cache survives view recreation. Input flows back to the
 * presenter: swipes go to onCardClicked, consent answers to setGeolocationEnabled, and button taps
 * travel over the EventBus. An adapter observer toggles the empty-state text after each data
 * change.
 */
package com.bosch.ebike.app.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.card.CardItem;
import com.bosch.ebike.app.common.card.CardManager;
import com.bosch.ebike.app.common.card.FeedCard;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.LocationApprovalHelper;
import com.bosch.ebike.app.ui.activities.ActivityDetailsContainer;
import com.bosch.ebike.app.ui.activities.ActivityListItem;
import com.bosch.ebike.app.ui.legal.ConsentDialogFragment;
import com.bosch.ebike.app.ui.registration.DeviceTypeSelectActivity;
import com.bosch.ebike.app.ui.settings.general.WallOfTextActivity;
import com.bosch.ebike.app.ui.settings.general.help.HelpActivity;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;
import com.bosch.ebike.app.ui.shop.ShopActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class FeedFragment extends AnalyticsFragment implements FeedView, ConsentDialogFragment.ConsentDialogListener {
    private static final String TAG = "b";

    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private FeedPresenter presenter;
    private RequestErrorHandler geoDialog;
    private LocationApprovalHelper fragmentHelper;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to this fragment and used only by openBluetoothSettings.
        fragmentHelper = LocationApprovalHelper.createFromFragment(this);
        presenter = createPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_fragment, container, false);
        setupRecyclerView(view);
        // Attaching after setupRecyclerView matters, because attachView may call showCards at once
        // with cached cards, and that needs the adapter.
        presenter.attachView(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in setupRecyclerView; each new view gets a fresh adapter, so
        // the observer is removed along with its view.
        adapter.unregisterAdapterDataObserver(adapterObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached here rather than in onDestroyView, so between those two calls the presenter
        // still refers to this fragment.
        presenter.detachView();
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.cards_list);
        adapter = new FeedAdapter(getActivity(), EventBus.getDefault());
        // Registered before setAdapter, so the first setCards call already updates the empty text.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(adapter);

        // Swiping is the only gesture handled; drag moves are refused in onMove.
        new ItemTouchHelper(new SwipeCallback()).attachToRecyclerView(recyclerView);
    }

    /**
     * A left or right swipe does not remove the row here. It passes the card to the presenter,
     * which saves FeedCards, and the adapter's list changes only through later FeedView calls.
     */
    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        SwipeCallback() {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            // NO_POSITION occurs when the holder is being removed or the data changed after
            // layout; such swipes are ignored.
            if (position != RecyclerView.NO_POSITION) {
                CardItem card = adapter.getCard(position);
                presenter.onCardClicked(card);
            }
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            // A card whose isVisible() is true gets 0 directions and cannot be swiped; other cards
            // use the left and right directions set in the constructor.
            if (position != RecyclerView.NO_POSITION && adapter.getCard(position).isVisible()) {
                return 0;
            }

            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }
    }

    private FeedPresenter createPresenter() {
        EventBus eventBus = EventBus.getDefault();
        CardManager cardService = AppServices.getInstance().getDeviceManager();
        UserManager userManager = AppServices.getInstance().getUserManager();
        // Collaborators come from the AppServices singleton. The presenter receives the
        // application context, which outlives this fragment.
        SyncManager syncManager = AppServices.getInstance().getActivityCache();
        return new FeedPresenter(userManager,
                cardService,
                syncManager,
                eventBus, getContext().getApplicationContext());
    }

    @Override
    public void showCards(List<CardItem> cards) {
        adapter.setCards(cards);
    }

    /**
     * The field initializer runs at construction, so the observer exists before setupRecyclerView
     * registers it. Overriding only onChanged is enough, because the adapter reports every change
     * through notifyDataSetChanged.
     */
    RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }
    };

    private void updateEmptyState() {
        // The empty text is looked up in the host activity's layout, not in this fragment's view;
        // if it is not there, nothing changes.
        TextView emptyText = getActivity().findViewById(R.id.feed_empty_text);
        if (emptyText != null) {
            emptyText.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void removeCard(CardItem card) {
        adapter.removeCard(card.getEndTime());
    }

    @Override
    public void addOrUpdateCard(CardItem card, boolean replace) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This is checked before the change. If the first item was visible, the list scrolls back
        // to 0 so a card placed at the top is seen; an empty list reports NO_POSITION and no
        // scroll happens.
        boolean showTop = layoutManager.findFirstVisibleItemPosition() == 0;

        // replace is true when the presenter found a card with the same end time. In that case
        // moveCardToTop swaps out the old entry; otherwise the card is simply added.
        if (replace) {
            adapter.moveCardToTop(card);
        } else {
            adapter.addCard(card);
        }

        if (showTop) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void showLegal(String legalType) {
        ConsentDialogFragment fragment = ConsentDialogFragment.newInstance(legalType);
        fragment.setListener(this);
        // This fragment is the listener, so the user's answer arrives through onServiceEnabled or
        // onServiceDisabled.
        fragment.show(getFragmentManager(), "");
    }

    @Override
    public void onServiceEnabled(String legalType) {
        presenter.setGeolocationEnabled(true);
    }

    @Override
    public void onServiceDisabled(String legalType) {
        presenter.setGeolocationEnabled(false);
    }

    @Override
    public void showGeoDialog(int messageId) {
        DialogFragment fragment = ProgressDialogFragment.newInstance(messageId);
        // The dialog is kept as a RequestErrorHandler so dismissGeoDialog can end it; only the
        // most recent dialog is held.
        geoDialog = (RequestErrorHandler) fragment;
        fragment.show(getFragmentManager(), "geo_dialog_tag");
    }

    @Override
    public void dismissGeoDialog() {
        if (geoDialog != null) {
            geoDialog.onRequestFinished();
        }
    }

    @Override
    public void showError(ErrorCode errorCode) {
        // When handleRestError returns false for this code, a generic save error dialog is shown
        // instead.
        if (!DialogHelper.handleRestError(getContext(), errorCode)) {
            DialogHelper.showDialog(getContext(), R.string.general_error_save_title, R.string.general_error_save_description);
        }
    }

    @Override
    public void openDeviceRegistration() {
        Intent intent = new Intent(getActivity(), DeviceTypeSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void openHelp() {
        Intent intent = HelpActivity.Companion.newIntent(getContext());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void openNews(FeedCard card) {
        Intent intent = new Intent(getActivity(), WallOfTextActivity.class);
        String text = card.getAttribute("attribute.news.text");
        intent.putExtra("extra_walloftext_title", card.getTitle());
        intent.putExtra("extra_walloftext_text", text);
        intent.putExtra("extra_walloftext_is_html", true);
        // The stored news image id is turned into a full URL, as CardViewHolder does for the row
        // image, and the text is flagged as HTML.
        intent.putExtra("extra_walloftext_image_url", AppServices.getInstance().getRestClient().getNewsImageUrl(card.getAttribute("attribute.news.image.id")));
        startActivity(intent);
    }

    @Override
    public void openBluetoothSettings() {
        if (getContext() != null) {
            fragmentHelper.requestBluetoothEnable();
        }
    }

    @Override
    public void openShop() {
        Intent intent = new Intent(getActivity(), ShopActivity.class);
        intent.putExtra("shop.lock.service.pressed", true);
        if (getActivity() != null) {
            // Started from the activity, so the result for request code 2304 goes to the
            // activity's onActivityResult, not to this fragment's.
            getActivity().startActivityForResult(intent, 2304);
        }
    }

    @Override
    public void openRideDetails(Ride ride) {
        Intent intent = new Intent(getContext(), ActivityDetailsContainer.class);
        intent.putExtra("extra_ride_header", new ActivityListItem(getContext(), ride));
        startActivity(intent);
    }
}
