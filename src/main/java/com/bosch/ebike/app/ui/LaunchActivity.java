/*
 * Hosts the main screen, with five tab fragments inside the base activity's content frame switched
 * by a bottom navigation bar. A presenter decides whether to stay or move on to the welcome,
 * update, settings, language or troubleshooting screens. Fragment setup waits until the map SDK
 * reports it is initialized, either at once in onCreate or later through onInitialized, and the
 * navigation bar is wired only after that. The chosen tab id lives in selectedMenuItem, survives
 * recreation through the saved state, and decides which fragment showFragment reveals while it
 * hides the other four. Showing the map tab binds the tracking service and leaving it unbinds,
 * with trackingBound keeping the two calls paired.
 */
package com.bosch.ebike.app.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsHelper;
import com.bosch.ebike.app.common.locations.TrackingService;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.ui.BaseActivity;
import com.bosch.ebike.app.common.ui.troubleshooting.TroubleshootingActivity;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.ui.activities.ActivityListFragment;
import com.bosch.ebike.app.ui.feed.FeedFragment;
import com.bosch.ebike.app.ui.forcedupdate.UpdateAppActivity;
import com.bosch.ebike.app.ui.legal.IotSettingsActivity;
import com.bosch.ebike.app.ui.legal.LanguageConfirmActivity;
import com.bosch.ebike.app.ui.locations.LocationSearchFragment;
import com.bosch.ebike.app.ui.login.WelcomeActivity;
import com.bosch.ebike.app.ui.more.MoreFragment;
import com.bosch.ebike.app.ui.myebike.LockServiceFragment;
import com.bosch.ebike.app.ui.myebike.MyEbikeFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Main screen of the app. Hosts the feed, activities, map, e-bike and more pages and switches
 * between them with the bottom navigation.
 */
@SuppressWarnings("unused")
public class LaunchActivity extends BaseActivity
        implements MapSdk.InitListener, LaunchNavigator, LockServiceFragment.OnFragmentUpdatedListener {
    private static final String TAG = LaunchActivity.class.getSimpleName();
    /**
     * Bundle key under which the selected tab's menu item id survives recreation.
     */
    private static final String SAVED_STATE_POSITION = "saved_state_position";

    /**
     * The five tags serve both to find fragments the fragment manager restored after recreation
     * and to name the tab that showFragment reveals.
     */
    private static final String MAP_FRAGMENT = "map_fragment";
    private static final String ACTIVITIES_FRAGMENT = "activities_fragment";
    private static final String MY_EBIKE_FRAGMENT = "my_ebike_fragment";
    private static final String MORE_FRAGMENT = "more_fragment";
    private static final String FEED_FRAGMENT = "feed_fragment";

    private LaunchPresenter launchPresenter;

    private FrameLayout contentFrame;
    private ActivityListFragment activitiesFragment;
    private LocationSearchFragment mapFragment;
    private MyEbikeFragment myEbikeFragment;
    private MoreFragment moreFragment;
    private FeedFragment feedFragment;

    /**
     * Created on first use and reused until dismissTroubleshooting drops it, so its message keeps
     * the bike title passed on that first use.
     */
    private AlertDialog troubleshootingDialog;
    /**
     * True between a successful bindTrackingService call and the next unbindTrackingService call;
     * it keeps the service from being bound twice or unbound when not bound.
     */
    private boolean trackingBound = false;

    /**
     * Holds a bottom navigation menu item id, not a position, despite the bundle key's name.
     */
    private int selectedMenuItem;

    /**
     * The connection only logs. Binding it with BIND_AUTO_CREATE is what keeps the tracking
     * service running while the map tab is shown.
     */
    private ServiceConnection trackingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.verbose(TAG, "Connected to service: " + className.getShortClassName());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            AppLog.verbose(TAG, "Disconnected from service: " + className.getShortClassName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start opens the feed (dashboard) tab, and a recreated activity restores the tab
        // that was last chosen.
        if (savedInstanceState != null) {
            selectedMenuItem = savedInstanceState.getInt(SAVED_STATE_POSITION);
        } else {
            selectedMenuItem = R.id.dashboard_menu_item;
        }

        // we inflate our main page inside the base activity's content container
        contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        // The main layout is inflated into and attached to the base content frame, so the bottom
        // navigation view and the fragment container are found through this activity's
        // findViewById.
        getLayoutInflater().inflate(R.layout.main_activity, contentFrame);
        // The main screen shows its own toolbar (my_ebike_toolbar) instead of the base one.
        findViewById(R.id.base_toolbar).setVisibility(View.GONE);

        // attachView may at once send the user to the welcome or update screen, both of which
        // finish this activity.
        launchPresenter = createPresenter();
        launchPresenter.attachView(this);

        // When the SDK is ready, fragments are built here and the bottom bar is wired in onResume,
        // which follows onCreate. Otherwise onInitialized does the fragments, the bottom bar and
        // the frame adjustment later.
        if (MapSdk.isInitialized()) {
            setupFragments();
            adjustForTabBar(contentFrame);
        } else {
            MapSdk.addListener(this);
        }

        AnalyticsHelper.logScreenResolution(getWindowManager());
    }

    /**
     * Runs the same setup as the ready path in onCreate, plus wiring the bottom bar and restoring
     * license packages. A failed SDK start is only logged, and setup still goes ahead.
     */
    @Override
    public void onInitialized(boolean success) {
        setupFragments();
        setupBottomNavigation();
        adjustForTabBar(contentFrame);
        AppServices.getInstance().getLicenseManager().restorePackages(getApplicationContext());
        if (!success) {
            AppLog.error(TAG, "Skobbler could not initialize");
        }
        // Removing the listener makes this callback run once; onDestroy removes it again for the
        // case where the callback never came.
        MapSdk.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the tab id is stored; the fragments themselves are restored by the fragment manager
        // and found again by tag.
        savedInstanceState.putInt(SAVED_STATE_POSITION, selectedMenuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before initialization the fragments do not exist yet, so the bar is left unwired until
        // onInitialized does it.
        if (MapSdk.isInitialized()) {
            setupBottomNavigation();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding first releases the tracking service if the map tab was showing; the flag makes
        // this a no-op otherwise.
        unbindTrackingService();
        MapSdk.removeListener(this);
        launchPresenter.detachView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the SDK never finished initializing, the fragments are still missing and nothing can
        // be refreshed.
        if (!hasAllFragments()) {
            return;
        }

        BottomNavigationView bottomNavigation =
                (BottomNavigationView) findViewById(R.id.bottom_navigation_view);

        // The tab is read back from the navigation bar, and the field is overwritten to match it.
        selectedMenuItem = bottomNavigation.getSelectedItemId();

        // Refreshes the current tab's title and content without a fragment transaction, since the
        // visible fragment is unchanged. The map case binds again, which does nothing if the
        // service is still bound.
        switch (selectedMenuItem) {
            case R.id.activities_menu_item:
                onFragmentUpdated(R.string.general_activities, false);
                activitiesFragment.openSearch();
                break;
            case R.id.dashboard_menu_item:
                onFragmentUpdated(R.string.general_feed, false);
                feedFragment.logScreen("s_feed");
                break;
            case R.id.map_menu_item:
                onFragmentUpdated(R.string.general_map, false);
                mapFragment.logScreen("s_map");
                bindTrackingService();
                break;
            case R.id.more_menu_item:
                onFragmentUpdated(R.string.general_more, false);
                moreFragment.logScreen("s_more");
                break;
            case R.id.my_ebike_menu_item:
                onFragmentUpdated(R.string.general_ebike, false);
                myEbikeFragment.reload();
                break;
            default: //nothing to do
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        AppLog.verbose(TAG, "LaunchActivity.onAttachFragment() --> fragment'" + fragment + "'");
    }

    /**
     * The firmware manager is passed as the presenter's AppVersionBlockedHandler, which attachView
     * asks whether this app version is blocked.
     */
    private LaunchPresenter createPresenter() {
        EventBus eventBus = EventBus.getDefault();
        AppServices appServices = AppServices.getInstance();

        return new LaunchPresenter(getApplicationContext(), appServices.getUserManager(), appServices.getFirmwareManager(), eventBus, getIntent());
    }

    @Override
    public void showWelcome() {
        Intent journeyIntent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP together with finish leaves the welcome screen as the only screen the user can
        // return to.
        journeyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(journeyIntent);
        finish();
    }

    @Override
    public void showIotSettings() {
        Intent intent = new Intent(this, IotSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This activity is finished before the settings screen starts, and
        // overridePendingTransition(0, 0) removes the switch animation.
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void showAppUpdate() {
        Intent intent = new Intent(this, UpdateAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showLanguageConfirm() {
        Intent intent = new Intent(this, LanguageConfirmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void showTroubleshooting(final String bikeTitle) {
        if (troubleshootingDialog == null) {
            troubleshootingDialog = new AlertDialog.Builder(this).create();
            troubleshootingDialog.setTitle(getString(R.string.troubleshooting_title));
            troubleshootingDialog.setMessage(getString(R.string.troubleshooting_variable_description, bikeTitle));
            // Touching outside does not close the dialog; only the two buttons or
            // dismissTroubleshooting do.
            troubleshootingDialog.setCanceledOnTouchOutside(false);

            // Set up the buttons
            troubleshootingDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.general_reconnect), this::onReconnectClicked);
            troubleshootingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.general_cancel), LaunchActivity::onCancelClicked);
        }

        // A second lost-bonding event while the dialog is open does not show it again.
        if (!troubleshootingDialog.isShowing()) {
            troubleshootingDialog.show();
        }
    }

    /**
     * The extra tells the troubleshooting screen that the request comes from a lost bond.
     */
    private void onReconnectClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(this, TroubleshootingActivity.class);
        intent.putExtra("LOST_BONDING_EXTRA", true);
        startActivity(intent);
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void dismissTroubleshooting() {
        // The dialog reference is dropped so the next showTroubleshooting builds a new one with
        // the current bike title.
        if (troubleshootingDialog != null) {
            troubleshootingDialog.dismiss();
            troubleshootingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this one request and result code pair switches to the e-bike tab; any other result
        // is left to the base class.
        if (requestCode == 2304
                && resultCode == 100) {

            BottomNavigationView bottomNavigation =
                    (BottomNavigationView) findViewById(R.id.bottom_navigation_view);

            // simulate a user tap for the "My Bike" tab
            bottomNavigation.setSelectedItemId(R.id.my_ebike_menu_item);
            // The tab is shown and reloaded here directly, in addition to the bar's selection
            // change.
            showFragment(MY_EBIKE_FRAGMENT);
            myEbikeFragment.reload();
        }
    }

    /**
     * True only after setupFragments has run, since each field stays null until then.
     */
    private boolean hasAllFragments() {
        return feedFragment != null && activitiesFragment != null && mapFragment != null
                && myEbikeFragment != null && moreFragment != null;
    }

    /**
     * Reuses each fragment the fragment manager already restored under its tag and creates only
     * the missing ones. All new ones go into one transaction on the same container, and
     * showFragment later hides all but one.
     */
    private void setupFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        mapFragment = (LocationSearchFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT);
        if (mapFragment == null) {
            mapFragment = LocationSearchFragment.newInstance();
            transaction.add(R.id.main_view_fragment_container, mapFragment, MAP_FRAGMENT);
        }

        activitiesFragment = (ActivityListFragment) getSupportFragmentManager().findFragmentByTag(ACTIVITIES_FRAGMENT);
        if (activitiesFragment == null) {
            activitiesFragment = ActivityListFragment.newInstance();
            transaction.add(R.id.main_view_fragment_container, activitiesFragment, ACTIVITIES_FRAGMENT);
        }

        myEbikeFragment = (MyEbikeFragment) getSupportFragmentManager().findFragmentByTag(MY_EBIKE_FRAGMENT);
        if (myEbikeFragment == null) {
            myEbikeFragment = MyEbikeFragment.newInstance();
            transaction.add(R.id.main_view_fragment_container, myEbikeFragment, MY_EBIKE_FRAGMENT);
        }

        // The listener is set again on every call so that even a fragment restored by tag reports
        // to this activity instance.
        myEbikeFragment.setStatusListener(this);

        moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentByTag(MORE_FRAGMENT);
        if (moreFragment == null) {
            moreFragment = MoreFragment.newInstance();
            transaction.add(R.id.main_view_fragment_container, moreFragment, MORE_FRAGMENT);
        }

        feedFragment = (FeedFragment) getSupportFragmentManager().findFragmentByTag(FEED_FRAGMENT);
        if (feedFragment == null) {
            feedFragment = FeedFragment.newInstance();
            transaction.add(R.id.main_view_fragment_container, feedFragment, FEED_FRAGMENT);
        }

        // commitAllowingStateLoss lets the commit go through even after the state was saved, at
        // the cost that such a commit is not part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Clears the ABOVE rule of the given frame and moves the no-internet-text on top of the
     * bottom navigation bar.
     *
     * @param contentFrame root element for the active page
     */
    private void adjustForTabBar(FrameLayout contentFrame) {
        // content frame is no longer anchored above another view
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) contentFrame.getLayoutParams();
        // Passing 0 as the anchor clears the ABOVE rule, so the content frame is no longer placed
        // above another view.
        layoutParams.addRule(RelativeLayout.ABOVE, 0);
        contentFrame.setLayoutParams(layoutParams);

        int size = getResources().getDimensionPixelSize(R.dimen.tab_bar_size);

        // no internet text needs to be moved above bottom tab bar
        TextView noInternetText = (TextView) findViewById(R.id.base_no_internet_text);
        RelativeLayout.LayoutParams textLayoutParams =
                (RelativeLayout.LayoutParams) noInternetText.getLayoutParams();
        // A bottom margin equal to the tab bar's height lifts the no-internet text clear of the
        // bottom navigation.
        textLayoutParams.setMargins(0, 0, 0, size);
        noInternetText.setLayoutParams(textLayoutParams);
    }

    private void setupBottomNavigation() {
        BottomNavigationView bottomNavigation =
                (BottomNavigationView) findViewById(R.id.bottom_navigation_view);
        bottomNavigation
                .setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        item.setChecked(true);
                        selectedMenuItem = item.getItemId();
                        showSelectedFragment();
                        return true;
                    }
                });

        // The chosen id is passed to performIdentifierAction, which runs the item as if tapped, so
        // the listener above selects it and shows its fragment.
        int menuItem = R.id.more_menu_item;

        // A saved tab is restored only if its fragment is added and not hidden. Anything else,
        // including the first start and the dashboard itself, falls back to the feed tab. Example:
        // after rotation with the map tab saved and its restored fragment visible, the map tab is
        // chosen again.
        if (selectedMenuItem == R.id.map_menu_item && mapFragment.isAdded() && !mapFragment.isHidden()) {
            menuItem = R.id.map_menu_item;
        } else if (selectedMenuItem == R.id.activities_menu_item
                && activitiesFragment.isAdded() && !activitiesFragment.isHidden()) {
            menuItem = R.id.activities_menu_item;
        } else if (selectedMenuItem == R.id.my_ebike_menu_item
                && myEbikeFragment.isAdded() && !myEbikeFragment.isHidden()) {
            menuItem = R.id.my_ebike_menu_item;
        } else if (selectedMenuItem == R.id.more_menu_item
                && moreFragment.isAdded() && !moreFragment.isHidden()) {
            menuItem = R.id.more_menu_item;
        } else {
            menuItem = R.id.dashboard_menu_item;
        }

        bottomNavigation.getMenu().performIdentifierAction(menuItem, 0);
    }

    /**
     * Shows the tab's fragment first, then refreshes or logs that tab, then sets the toolbar title
     * with no up arrow.
     */
    private void showSelectedFragment() {
        switch (selectedMenuItem) {
            case R.id.activities_menu_item:
                showFragment(ACTIVITIES_FRAGMENT);
                activitiesFragment.openSearch();
                onFragmentUpdated(R.string.general_activities, false);
                break;
            case R.id.dashboard_menu_item:
                showFragment(FEED_FRAGMENT);
                feedFragment.logScreen("s_feed");
                onFragmentUpdated(R.string.general_feed, false);
                break;
            case R.id.map_menu_item:
                showFragment(MAP_FRAGMENT);
                mapFragment.logScreen("s_map");
                onFragmentUpdated(R.string.general_map, false);
                break;
            case R.id.more_menu_item:
                showFragment(MORE_FRAGMENT);
                moreFragment.logScreen("s_more");
                onFragmentUpdated(R.string.general_more, false);
                break;
            case R.id.my_ebike_menu_item:
                showFragment(MY_EBIKE_FRAGMENT);
                myEbikeFragment.reload();
                onFragmentUpdated(R.string.general_ebike, false);
                break;
            default: //nothing to do
        }
    }

    /**
     * Shows the fragment with the matching tag and hides the other four in one transaction. An
     * unknown tag hides all five and unbinds tracking.
     */
    private void showFragment(String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (FEED_FRAGMENT.equals(tag)) {
            transaction.show(feedFragment);
        } else {
            transaction.hide(feedFragment);
        }

        if (ACTIVITIES_FRAGMENT.equals(tag)) {
            transaction.show(activitiesFragment);
        } else {
            transaction.hide(activitiesFragment);
        }

        if (MY_EBIKE_FRAGMENT.equals(tag)) {
            transaction.show(myEbikeFragment);
        } else {
            transaction.hide(myEbikeFragment);
        }

        if (MAP_FRAGMENT.equals(tag)) {
            transaction.show(mapFragment);
            // Tracking is bound only while the map is the visible tab, and every switch to another
            // tab unbinds it.
            bindTrackingService();
        } else {
            transaction.hide(mapFragment);
            unbindTrackingService();
        }

        if (MORE_FRAGMENT.equals(tag)) {
            transaction.show(moreFragment);
        } else {
            transaction.hide(moreFragment);
        }

        transaction.commitAllowingStateLoss();
    }

    private void bindTrackingService() {
        // The flag is set before binding; when bindService reports failure the activity throws at
        // once instead of continuing without the service.
        if (!trackingBound) {
            trackingBound = true;
            if (!bindService(new Intent(getApplicationContext(), TrackingService.class), trackingConnection, Context.BIND_AUTO_CREATE)) {
                //fail fast!
                throw new IllegalStateException("Cannot bind to TrackingService");
            }
        }
    }

    private void unbindTrackingService() {
        if (trackingBound) {
            trackingBound = false;
            unbindService(trackingConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button returns to the tab's root view and resets its title with the up
        // arrow hidden.
        if (item.getItemId() == android.R.id.home) {
            showSelectedFragment();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentUpdated(int title, boolean showUp) {
        // Nothing changes while no support action bar is installed. Otherwise the up flag is
        // applied and the main toolbar is given the title and installed again as the action bar.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showUp);
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_ebike_toolbar);
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
        }
    }
}
