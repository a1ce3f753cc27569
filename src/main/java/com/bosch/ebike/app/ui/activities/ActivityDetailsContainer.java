/*
 * Shows the details of one ride or trip as swipeable pages and serves as the view for
 * ActivityDetailsPresenter. onCreate builds the pager, a page indicator and the presenter from the
 * ActivityListItem in the intent. Menu choices go to the presenter, which calls back into the
 * dialog methods and finishScreen. The current page index is shared by the page listener, the
 * lifecycle methods and the saved state. The progress dialog is added with a fixed tag that
 * onAttachFragment uses to keep it out of MapPagerAdapter's registry.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.BaseActivity;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.PageIndicator;
import com.bosch.ebike.app.common.util.SimpleTextWatcher;
import com.bosch.ebike.app.ui.map.MapPagerAdapter;
import com.bosch.ebike.app.ui.settings.profile.ProgressDialogFragment;
import com.bosch.ebike.app.ui.settings.profile.RequestErrorHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * Container activity of the ride/trip page viewer.
 */
public class ActivityDetailsContainer extends BaseActivity implements ActivityDetailsView {
    /**
     * Created in onCreate and detached in onDestroy; onCreateOptionsMenu also relies on it to pick
     * the ride or trip menu.
     */
    private ActivityDetailsPresenter presenter;

    private ViewPager viewPager;

    // The pager adapter, which provides the pages (fragments) to the ViewPager widget.
    private DetailsPagerAdapter pagerAdapter;

    /**
     * The number of the currently loaded page.
     */
    private int currentPage = 0;

    /**
     * The page change listener that tracks the current page.
     */
    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        // Acts only on the idle (0) and settling (2) states of ViewPager; dragging (1) falls into
        // default, so nothing changes while a finger is still moving.
        @Override
        public void onPageScrollStateChanged(final int state) {
            super.onPageScrollStateChanged(state);
            // The old index is kept so the settling branch can tell whether the swipe really
            // reached another page. Example: swiping from page 0 to 1 settles with oldPage 0 and
            // currentPage 1, so the map at 1 is resumed; the following idle call sees 1 and 1 and
            // only moves the indicator. A swipe that snaps back never resumes a map.
            final int oldPage = currentPage;
            currentPage = viewPager.getCurrentItem();
            switch (state) {
                case 0: // idle
                    pageTracker.setCurrentPage(currentPage);
                    break;
                case 2: // settling
                    pageTracker.setCurrentPage(currentPage);
                    if (oldPage != currentPage) pagerAdapter.resumeMapAt(currentPage);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * View of the most recent rename dialog; getRenameText and setRenameErrorVisible read from it,
     * so they only work after showRenameDialog has inflated it.
     */
    private View renameDialogView;

    private PageIndicator pageTracker;

    /**
     * Set by showProfileDialog; while it is still null, dismissProfileDialog does nothing.
     */
    private RequestErrorHandler profileDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final FrameLayout parent = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_details, parent);

        viewPager = (ViewPager) findViewById(R.id.activity_details_pager);
        pagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(), getIntent(), viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);

        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("saved_state_position");
        }
        pageTracker = new PageIndicator(this, pagerAdapter.getPageViews(), currentPage);

        // The caller puts the header under this key; RideSearchListActivity does so when a ride is
        // clicked.
        final ActivityListItem header = (ActivityListItem) getIntent().getSerializableExtra("extra_ride_header");
        final EventBus eventBus = EventBus.getDefault();
        final SyncManager repository = AppServices.getInstance().getActivityCache();

        presenter = new ActivityDetailsPresenter(eventBus, repository, header);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter and drops its view, so later events no longer reach the
        // destroyed activity.
        presenter.detachView();
        pagerAdapter.release();
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
        // The progress dialog carries this tag (see showProfileDialog); any other attached
        // fragment is registered with MapPagerAdapter.
        if (!"activity_dialog_tag".equals(fragment.getTag())) {
            MapPagerAdapter.registerFragment(fragment);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("saved_state_position", currentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so page changes are tracked only
        // while the activity is in the foreground.
        pagerAdapter.resumeMapAt(currentPage);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(pageChangeListener);
        pagerAdapter.pause();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        pagerAdapter.resumeFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        if (presenter.isRide()) {
            inflater.inflate(R.menu.menu_activity_details_ride, menu);
        } else {
            inflater.inflate(R.menu.menu_activity_details_trip, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.rename_activity_menu_item:
                presenter.requestRename();
                return true;

            case R.id.delete_activity_menu_item:
                presenter.requestDeleteDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The activity's place is the title; only Delete calls confirmDelete, and Cancel just closes
     * the dialog.
     */
    @Override
    public void showDeleteDialog(final ActivityListItem activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LightDialogTheme);
        builder.setTitle(activity.getPlace())
                .setMessage(R.string.activities_delete_activity_confirm_description)
                .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        presenter.confirmDelete();
                    }
                }).setNegativeButton(R.string.general_cancel, null);
        builder.create().show();
    }

    @Override
    public void showRenameDialog(final ActivityListItem activity) {
        // Inflated anew on every call, replacing any earlier dialog view in the field.
        renameDialogView = getLayoutInflater().inflate(R.layout.change_trip_name_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LightDialogTheme);
        builder.setView(renameDialogView)
                .setTitle(R.string.activities_rename_activity_title)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        presenter.renameActivity(activity, getRenameText());
                    }
                });
        final AlertDialog dialog = builder.create();
        // Shown before the listener below is set up, because AlertDialog creates its buttons on
        // show and getButton returns them only afterwards.
        dialog.show();

        String oldText = getActivityTitle(activity);
        final EditText renameField = (EditText) renameDialogView.findViewById(R.id.activity_details_rename_trip_text);
        if (!TextUtils.isEmpty(oldText)) {
            renameField.setText(oldText);
            renameField.setSelection(oldText.length());
        }

        // Attached after pre-filling, so setting the old title does not fire it. Clearing the
        // field disables Save and shows the error; typing any character enables Save again. Text
        // made only of spaces counts as non-empty here, and the presenter trims it later.
        renameField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                boolean empty = TextUtils.isEmpty(getRenameText());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!empty);
                setRenameErrorVisible(empty);
            }
        });
    }

    private String getActivityTitle(ActivityListItem activity) {
        String title = activity.getTitle();
        // The stored default-title marker is swapped for the localized default title.
        if ("default_activity_title".equals(title)) {
            title = getResources().getString(R.string.activities_default_title);
        }
        return title;
    }

    private void setRenameErrorVisible(final boolean visible) {
        final View errorField = renameDialogView.findViewById(R.id.empty_text_error);
        // INVISIBLE keeps the error's space reserved, so the dialog layout does not jump when it
        // toggles.
        errorField.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showRenameError(final ErrorCode errorCode) {
        // The helper's return value says whether it dealt with the code; only if it did not is the
        // generic rename failure dialog shown.
        if (!DialogHelper.handleRestError(this, errorCode)) {
            DialogHelper.showDialog(this, getString(R.string.activities_error_renaming_activity_title),
                    getString(R.string.activities_error_renaming_activity_description));
        }
    }

    @Override
    public void showLoadError(final ErrorCode errorCode) {
        String message;
        // Both network codes get the no-network text; any other code gets the generic load failure
        // text.
        if (errorCode == ErrorCode.NETWORK_ERROR || errorCode == ErrorCode.NO_NETWORK) {
            message = getString(R.string.general_error_no_network_description);
        } else {
            message = getString(R.string.activities_error_load_activity_description);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LightDialogTheme);
        // Not cancelable, and its only button finishes the activity, so the user never stays on a
        // screen whose details failed to load.
        builder.setTitle(R.string.activities_error_load_activity_title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    public void finishScreen() {
        finish();
    }

    @Override
    public void showProfileDialog(final int messageId) {
        DialogFragment progressDialog = ProgressDialogFragment.newInstance(messageId);
        // The cast needs newInstance to return a RequestErrorHandler; this reference is what
        // dismissProfileDialog later signals.
        profileDialog = (RequestErrorHandler) progressDialog;
        progressDialog.show(getSupportFragmentManager(), "activity_dialog_tag");
    }

    @Override
    public void dismissProfileDialog() {
        if (profileDialog != null) {
            profileDialog.onRequestFinished();
        }
    }

    private String getRenameText() {
        EditText editText = (EditText) renameDialogView.findViewById(R.id.activity_details_rename_trip_text);
        return editText.getText().toString();
    }
}
