/*
 * Builds the table that maps each proxy endpoint to its request handler for API versions 1, 3 and
 * 4, once and only when first asked. The constructor takes the user data source and the session
 * controller from the shared NyonContext. getDispatcher creates a HandlerRegistry on its first
 * call and fills it, with each register call pairing an Endpoint constant with a new handler
 * instance. Handlers on POST_ and PUT_ constants get the session controller, and those on GET_
 * constants get the data source, except manual sync. The sync and system handlers also receive the
 * ConnectionManager or RegistrationManager singleton.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.routing;

import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.NyonContext;
import com.bosch.ebike.nyon.internal.business.ConnectionManager;
import com.bosch.ebike.nyon.internal.business.RegistrationManager;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.Endpoint;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.RegistrationSyncHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SyncDoneHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SystemVersionPostHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SystemPostHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SettingsPostHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.ConsumptionTableGetHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.ConsumptionTablePutHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.DashboardGetHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.DestinationsGetHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.DestinationsDeltaHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.LicensesGetHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.InternetCheckHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.MyItemDetailHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.MyItemsHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.NavigationItemByNameHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.NavigationItemByAddressHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.RoutesGetHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.RoutesDeltaHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SeedFileGetHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SettingsHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.SyncStatusHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.TimeHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.UserHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.UserHandlerV3;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.ActivitiesHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.BuiStatusHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.HandlerRegistry;
import com.bosch.ebike.nyon.internal.user.UserJsonBuilder;

import java.util.HashMap;

public class RequestRouter {
    /**
     * Null until the first getDispatcher call. After that, the same registry is returned every
     * time.
     */
    private HandlerRegistry dispatcher;
    private UserDataSource provider;
    private SessionController store;

    /**
     * Both dependencies are read once here, so NyonComponent must already hold its context when a
     * router is created. A later change to the context is not seen by this router or its handlers.
     */
    public RequestRouter() {
        NyonContext context = NyonComponent.getInstance().getNyonContext();
        this.provider = context.getUserDataSource();
        this.store = context.getSessionController();
    }

    /**
     * The first call builds and fills the registry, and later calls skip the null branch and
     * return it as it is.
     */
    public HandlerRegistry getDispatcher() {
        if (this.dispatcher == null) {
            // 50 is only an initial HashMap capacity, and the map grows as needed. The three
            // register methods make 64 calls in all: 19 for version 1, 22 for version 3 and 23 for
            // version 4.
            this.dispatcher = new HandlerRegistry(new HashMap<>(50));

            // register request handlers
            this.registerV1Handlers();
            this.registerV3Handlers();
            this.registerV4Handlers();
        }
        return this.dispatcher;
    }

    /**
     * The version 1 set is the only one that uses UserHandler with its default user values,
     * SystemVersionPostHandler for system data, and MyItemsHandler for the navigation item list.
     * It has no routes, destinations, consumption table or user events endpoints.
     */
    private void registerV1Handlers() {
        this.dispatcher.register(Endpoint.GET_APP_VERSION, new com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.AppVersionGetHandler(this.provider));
        // Every user handler gets its own new UserJsonBuilder rather than a shared one.
        this.dispatcher.register(Endpoint.GET_USER, new UserHandler(new UserJsonBuilder(), this.provider));
        this.dispatcher.register(Endpoint.POST_SYSTEM_DATA, new SystemVersionPostHandler(RegistrationManager.getInstance(), this.store));
        // Registration-sync and sync-done both get the ConnectionManager singleton together with
        // the session controller.
        this.dispatcher.register(Endpoint.POST_REGISTRATION_SYNC_DONE, new RegistrationSyncHandler(ConnectionManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.POST_SYNC_DONE, new SyncDoneHandler(ConnectionManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.GET_SYNC_STATUS, new SyncStatusHandler(this.provider));
        // POST and PUT on activities get separate ActivitiesHandler instances built on the same
        // store, so both routes reach saveSettings in the same way.
        this.dispatcher.register(Endpoint.POST_ACTIVITIES, new ActivitiesHandler(this.store));
        this.dispatcher.register(Endpoint.PUT_ACTIVITIES, new ActivitiesHandler(this.store));
        this.dispatcher.register(Endpoint.GET_NETWORK_RESOLVED_ADDRESSES, new NavigationItemByNameHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_NETWORK_RESOLVED_NAMES, new NavigationItemByAddressHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_SEED_FILE, new SeedFileGetHandler(this.provider));
        // Although this is a GET endpoint, manual sync is given the session controller instead of
        // the data source.
        this.dispatcher.register(Endpoint.GET_MANUAL_SYNC, new InternetCheckHandler(this.store));
        this.dispatcher.register(Endpoint.GET_NAVIGATION_ITEMS, new MyItemsHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_NAVIGATION_DETAILS, new MyItemDetailHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_TIME, new TimeHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_LICENSE, new LicensesGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_SETTINGS, new SettingsHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_DASHBOARD, new DashboardGetHandler(this.provider));
        // Each version registers its own BuiStatusHandler, but that class keeps its onboard flag
        // in a static field. A mode change reported through any version's endpoint therefore
        // decides whether the next report on another version calls login or connect.
        this.dispatcher.register(Endpoint.POST_BUI_STATUS, new BuiStatusHandler(this.store));
    }

    /**
     * Version 3 swaps in UserHandlerV3 and SystemPostHandler and replaces the navigation item list
     * with separate routes and destinations handlers. It also adds GET and PUT for the consumption
     * table.
     */
    private void registerV3Handlers() {
        this.dispatcher.register(Endpoint.GET_APP_VERSION_V3, new com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.AppVersionGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_USER_V3, new UserHandlerV3(new UserJsonBuilder(), this.provider));
        this.dispatcher.register(Endpoint.POST_SYSTEM_DATA_V3, new SystemPostHandler(RegistrationManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.POST_REGISTRATION_SYNC_DONE_V3, new RegistrationSyncHandler(ConnectionManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.POST_SYNC_DONE_V3, new SyncDoneHandler(ConnectionManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.GET_SYNC_STATUS_V3, new SyncStatusHandler(this.provider));
        this.dispatcher.register(Endpoint.POST_ACTIVITIES_V3, new ActivitiesHandler(this.store));
        this.dispatcher.register(Endpoint.PUT_ACTIVITIES_V3, new ActivitiesHandler(this.store));
        this.dispatcher.register(Endpoint.GET_NETWORK_RESOLVED_ADDRESSES_V3, new NavigationItemByNameHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_NETWORK_RESOLVED_NAMES_V3, new NavigationItemByAddressHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_SEED_FILE_V3, new SeedFileGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_MANUAL_SYNC_V3, new InternetCheckHandler(this.store));
        // Here routes and destinations use RoutesGetHandler and DestinationsGetHandler, while
        // version 4 puts RoutesDeltaHandler and DestinationsDeltaHandler on its matching
        // endpoints.
        this.dispatcher.register(Endpoint.GET_ROUTES_V3, new RoutesGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_DESTINATIONS_V3, new DestinationsGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_NAVIGATION_DETAILS_V3, new MyItemDetailHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_TIME_V3, new TimeHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_LICENSE_V3, new LicensesGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_SETTINGS_V3, new SettingsHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_DASHBOARD_V3, new com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.DashboardGetHandler(this.provider));
        this.dispatcher.register(Endpoint.POST_BUI_STATUS_V3, new BuiStatusHandler(this.store));
        this.dispatcher.register(Endpoint.GET_CONSUMPTION_TABLE_V3, new ConsumptionTableGetHandler(this.provider));
        // The consumption table follows the same split as the rest: reads go through the data
        // source, writes through the session controller.
        this.dispatcher.register(Endpoint.PUT_CONSUMPTION_TABLE_V3, new ConsumptionTablePutHandler(this.store));
    }

    /**
     * Version 4 repeats version 3 with two changes: routes and destinations go to the delta
     * handlers, and POST_USER_EVENTS_V4 is added.
     */
    private void registerV4Handlers() {
        this.dispatcher.register(Endpoint.GET_APP_VERSION_V4, new com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.AppVersionGetHandler(this.provider));
        // Version 4 reuses the UserHandlerV3 class, so versions 3 and 4 build user JSON the same
        // way.
        this.dispatcher.register(Endpoint.GET_USER_V4, new UserHandlerV3(new UserJsonBuilder(), this.provider));
        this.dispatcher.register(Endpoint.POST_SYSTEM_DATA_V4, new SystemPostHandler(RegistrationManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.POST_REGISTRATION_SYNC_DONE_V4, new RegistrationSyncHandler(ConnectionManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.POST_SYNC_DONE_V4, new SyncDoneHandler(ConnectionManager.getInstance(), this.store));
        this.dispatcher.register(Endpoint.GET_SYNC_STATUS_V4, new SyncStatusHandler(this.provider));
        this.dispatcher.register(Endpoint.POST_ACTIVITIES_V4, new ActivitiesHandler(this.store));
        this.dispatcher.register(Endpoint.PUT_ACTIVITIES_V4, new ActivitiesHandler(this.store));
        this.dispatcher.register(Endpoint.GET_NETWORK_RESOLVED_ADDRESSES_V4, new NavigationItemByNameHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_NETWORK_RESOLVED_NAMES_V4, new NavigationItemByAddressHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_SEED_FILE_V4, new SeedFileGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_MANUAL_SYNC_V4, new InternetCheckHandler(this.store));
        this.dispatcher.register(Endpoint.GET_ROUTES_V4, new RoutesDeltaHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_DESTINATIONS_V4, new DestinationsDeltaHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_NAVIGATION_DETAILS_V4, new MyItemDetailHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_TIME_V4, new TimeHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_LICENSE_V4, new LicensesGetHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_SETTINGS_V4, new SettingsHandler(this.provider));
        this.dispatcher.register(Endpoint.GET_DASHBOARD_V4, new com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.DashboardGetHandler(this.provider));
        this.dispatcher.register(Endpoint.POST_BUI_STATUS_V4, new BuiStatusHandler(this.store));
        this.dispatcher.register(Endpoint.GET_CONSUMPTION_TABLE_V4, new ConsumptionTableGetHandler(this.provider));
        this.dispatcher.register(Endpoint.PUT_CONSUMPTION_TABLE_V4, new ConsumptionTablePutHandler(this.store));
        // User events go to SettingsPostHandler with the session controller, and only version 4
        // registers this endpoint.
        this.dispatcher.register(Endpoint.POST_USER_EVENTS_V4, new SettingsPostHandler(this.store));
    }
}
