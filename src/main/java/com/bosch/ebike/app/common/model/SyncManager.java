/*
 * Keeps the local store in step with the server for rides, trips, statistics, routes and
 * destinations, and publishes the stored data on the event bus. Most work goes to a scheduled
 * executor. performSync and performSyncWith choose a job for each SyncType. Ride and trip headers
 * are fetched as deltas from stored last-modified watermarks, and each fetch ends by posting the
 * current local data as an event. Ride and trip detail loads read the store first and only ask the
 * server when the store has nothing. Rename, delete and route-save requests run through
 * asynchronous Retrofit callbacks and report results or ErrorCode events on the bus.
 */
package com.bosch.ebike.app.common.model;

import android.content.Context;
import android.database.SQLException;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.card.StatisticsCard;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.geocoding.LocationDataList;
import com.bosch.ebike.app.common.locations.geocoding.PlaceList;
import com.bosch.ebike.app.common.model.event.ApiErrorEvent;
import com.bosch.ebike.app.common.model.event.BooleanHolder;
import com.bosch.ebike.app.common.model.event.DestinationLocationHolder;
import com.bosch.ebike.app.common.model.event.RideListResult;
import com.bosch.ebike.app.common.model.event.RideRequest;
import com.bosch.ebike.app.common.model.event.RouteRequest;
import com.bosch.ebike.app.common.model.event.TextValue;
import com.bosch.ebike.app.common.model.event.TimestampedTripData;
import com.bosch.ebike.app.common.model.event.TripData;
import com.bosch.ebike.app.common.model.event.TripListResult;
import com.bosch.ebike.app.common.model.event.TripRequest;
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder;
import com.bosch.ebike.app.common.model.event.TripRideRenamedEvent;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.DestinationList;
import com.bosch.ebike.app.common.rest.dto.RideDetailsDTO;
import com.bosch.ebike.app.common.rest.dto.RideIdRequest;
import com.bosch.ebike.app.common.rest.dto.RideTitleRequest;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.rest.dto.RoutesResponse;
import com.bosch.ebike.app.common.rest.dto.StatisticsDTO;
import com.bosch.ebike.app.common.rest.dto.TripHeaderDTO;
import com.bosch.ebike.app.common.rest.dto.TripHeadersSyncDTO;
import com.bosch.ebike.app.common.rest.dto.TripTitleRequest;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncManager extends SyncTarget {
  private static final String TAG = "a";
  /**
   * Static, so it is shared by every SyncManager instance: only one header sync runs at a time
   * across all of them.
   */
  private static AtomicBoolean syncRunning = new AtomicBoolean(false);

  private final Context context;
  private final ScheduledExecutorService executor;
  private final Persister database;
  private final RestClient restClient;
  private final org.greenrobot.eventbus.EventBus eventBus;

  public SyncManager(Context context, org.greenrobot.eventbus.EventBus eventBus, ScheduledExecutorService executor, Persister database, RestClient restClient) {
    this.context = context;
    this.database = database;
    this.restClient = restClient;
    this.eventBus = eventBus;
    this.executor = executor;
  }

  @Override
  public void performSync(SyncType type) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Types other than these four are ignored. ROUTES and LOCATIONS submit a second executor
        // task from inside this one, and STATISTICS only enqueues an asynchronous call, so this
        // task ends before their work is done.
        switch (type) {
          case STATISTICS:
            fetchStatistics();
            break;
          case ROUTES:
            fetchRoutes();
            break;
          case LOCATIONS:
            fetchDestinations();
            break;
          case ACTIVITIES:
            SyncManager.this.fetchAllHeaders(false);
            break;
          default:
            break;
        }
      }
    });
  }

  @Override
  public void performSyncWith(final SyncType type, final String id) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // For LOCATIONS and ROUTES, the local entry with the given id is deleted and the list is
        // republished; nothing is sent to the server. ACTIVITIES ignores the id, and any other
        // type does nothing.
        switch (type) {
          case LOCATIONS:
            deleteDestination(id);
            break;
          case ROUTES:
            deleteRoute(id);
            break;
          case ACTIVITIES:
            SyncManager.this.fetchAllHeaders(false);
            break;
        }
      }
    });
  }

  /**
   * Checks if the SyncTarget supports the given type
   *
   * @param type the SyncType to check
   * @return whether the SyncType is supported
   */
  @Override
  public boolean supportsType(SyncType type) {
    // Activity sync is offered only when the device is online; LOCATIONS, ROUTES and STATISTICS
    // are accepted even when it is offline.
    if (type == SyncType.ACTIVITIES) {
      return !AppUtils.isOffline(context);
    }
    return type == SyncType.LOCATIONS || type == SyncType.ROUTES || type == SyncType.STATISTICS;
  }

  private void fetchAllHeaders(boolean isUserTriggered) {
    // compareAndSet lets exactly one caller through. A concurrent call returns at once and posts
    // no event, not even an error.
    if (!syncRunning.compareAndSet(false, true)) {
      return;
    }

    try {
      // Rides are fetched before trips, and only then is the data published. An IOException in
      // either fetch skips the remaining steps: no TripData is posted, and a BooleanHolder
      // carrying isUserTriggered reports the failure instead.
      long rideMaxLastModified = PreferenceStorage.getRideMaxLastModified(context);
      fetchRideHeaders(rideMaxLastModified);

      long tripMaxLastModified = PreferenceStorage.getTripMaxLastModified(context);
      fetchTripHeaders(tripMaxLastModified);

      publishRidesWithDetails();
    } catch (IOException e) {
      AppLog.warn(TAG, "Failed to fetch ride/trip headers: ", e);
      postSyncError(isUserTriggered);
    } finally {
      // Resetting in finally means a runtime exception from a fetch cannot leave header sync
      // blocked for good.
      syncRunning.set(false);
    }
  }

  private void fetchTripHeaders(long modifiedSince) throws IOException {
    List<Trip> trips = new ArrayList<>();

    // Asks only for trips changed since the stored watermark. An unsuccessful response or an empty
    // body is skipped silently and leaves the watermark unchanged.
    retrofit2.Response<TripHeadersSyncDTO> response = restClient.getMainService().getTripHeadersModified(true, modifiedSince).execute();
    TripHeadersSyncDTO syncDTO = response.body();
    if (response.isSuccessful() && syncDTO != null) {
      List<TripHeaderDTO> tripDTOs = syncDTO.getHeaders();
      for (TripHeaderDTO tripDTO : tripDTOs) {
        trips.add(Trip.fromRest(tripDTO));
      }

      // The last sync time is written before the database work, so it advances even when saving
      // fails.
      PreferenceStorage.setTripLastSyncTime2(context, System.currentTimeMillis());
      List<Long> deletedIds = syncDTO.getDeletedIds();

      try {
        database.saveTrips(trips);
        database.deleteTrips(deletedIds);
        // The watermark advances only once the changes are stored, so a failed save is asked for
        // again by the next delta sync.
        PreferenceStorage.setTripMaxLastModified(context, syncDTO.getNewMaxLastModified());
      } catch (SQLException e) {
        // android.database.SQLException is unchecked. Catching it here keeps a storage failure
        // from reaching fetchAllHeaders, so the ride/trip sequence and publishing continue.
        AppLog.warn(TAG, "Failed to insert/update trip headers: ", e);
      }
    }
  }

  private void fetchRideHeaders(long maxLastModified) throws IOException {
    List<Ride> rides = new ArrayList<>();

    // Uses the same delta scheme as trips, with its own ride watermark.
    retrofit2.Response<TripHeadersSyncDTO> response = restClient.getMainService().getRideHeadersModified(true, maxLastModified).execute();
    TripHeadersSyncDTO syncDTO = response.body();
    if (response.isSuccessful() && syncDTO != null) {
      List<TripHeaderDTO> tripDTOs = syncDTO.getHeaders();
      for (TripHeaderDTO tripDTO : tripDTOs) {
        rides.add(Ride.fromRest(tripDTO));
      }

      // True only when this delta returned changed ride headers; a delta that contains only
      // deletions sets it to false.
      PreferenceStorage.setNewRidesFetch(context, rides.size() > 0);

      List<Long> deletedIds = syncDTO.getDeletedIds();

      try {
        database.saveRides(rides);
        database.deleteRides(deletedIds);
        // As for trips, the watermark moves only once the changes are stored.
        PreferenceStorage.setRideMaxLastModified(context, syncDTO.getNewMaxLastModified());
      } catch (SQLException e) {
        AppLog.warn(TAG, "Failed to insert/update ride headers: ", e);
      }
    }
  }

  /**
   * Publishes the locally stored trips with their rides on the message bus
   */
  public void refreshTrips() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        publishTripsWithDetails();
      }
    });
  }

  /**
   * Publishes the current rides from the local persistence store on the message bus
   */
  public void publishActivities() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        List<Ride> rides = database.getAllRides();
        // Sends every stored ride as a TripListResult, while publishRides sends only the pending
        // rides as a RideListResult.
        eventBus.post(new TripListResult(rides));
      }
    });
  }

  /**
   * Publishes the current rides from the local persistence store on the message bus
   */
  public void publishRides() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        List<Ride> rides = database.getPendingRides();
        eventBus.post(new RideListResult(rides));
      }
    });
  }

  /**
   * Returns the current rides from the local persistence store
   *
   * @return a list of Rides
   */
  public List<Ride> getRides() {
    // Unlike the publish methods, this reads the store on the caller's thread.
    List<Ride> rides = database.getPendingRides();
    return rides;
  }

  /**
   * Fetches the newly available rides and trips from the server
   */
  public void refreshAll() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        refreshAllNow(true);
      }
    });
  }

  private void refreshAllNow(boolean isUserTriggered) {
    long currentTimeMillis = System.currentTimeMillis();
    // The sync time is recorded before the fetch, so it is updated even when the fetch fails or is
    // skipped because another header sync is running.
    recordSyncTime(currentTimeMillis, SyncType.ACTIVITIES);

    fetchAllHeaders(isUserTriggered);
  }

  private void publishTripsWithDetails() {
    List<Trip> trips = database.getAllTrips();

    // Maps each stored trip's id to its rides, with one store query per trip.
    // publishRidesWithDetails builds the same map but posts it as TripData instead of
    // TimestampedTripData.
    Map<Long, List<Ride>> rideDetailsList = new HashMap<>();
    for (Trip trip : trips) {
      long tripId = trip.getId();
      List<Ride> ridesForTrip = database.getRidesForTrip(tripId);
      rideDetailsList.put(tripId, ridesForTrip);
    }

    eventBus.post(new TimestampedTripData(trips, rideDetailsList));
  }

  private void publishRidesWithDetails() {
    List<Trip> trips = database.getAllTrips();

    Map<Long, List<Ride>> rideDetailsList = new HashMap<>();
    for (Trip trip : trips) {
      long tripId = trip.getId();
      List<Ride> ridesForTrip = database.getRidesForTrip(tripId);
      rideDetailsList.put(tripId, ridesForTrip);
    }

    eventBus.post(new TripData(trips, rideDetailsList));
  }

  private void postSyncError(boolean isUserTriggered) {
    // isUserTriggered is true when the sync came through refreshAll and false when it came through
    // performSync or performSyncWith, so subscribers can tell the two apart.
    eventBus.post(new BooleanHolder(isUserTriggered));
  }

  /**
   * Reads the details for one ride and publishes the results on the MessageBus
   *
   * @param rideId the Ride id to load
   */
  public void loadRideDetails(final long rideId) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        RideDetails rideDetails = database.getRideDetails(rideId);
        // Stored details are preferred. The sticky post keeps the latest details for subscribers
        // that register later. When both the store and the server come up empty, nothing is posted
        // here, because fetchRideDetails has already posted an ApiErrorEvent.
        if (rideDetails != null) {
          eventBus.postSticky(new TripRideDetailsHolder(rideDetails));
        } else {
          rideDetails = fetchRideDetails(rideId);
          if (rideDetails != null) {
            eventBus.postSticky(new TripRideDetailsHolder(rideDetails));
          }
        }
      }
    });
  }

  private RideDetails fetchRideDetails(long rideId) {
    RideDetails rideDetails;
    try {

      retrofit2.Response<RideDetailsDTO> response = restClient.getMainService().getRideDetails(true, String.valueOf(rideId)).execute();
      RideDetailsDTO details = response.body();
      if (response.isSuccessful() && details != null) {
        rideDetails = RideDetails.fromRest(details);
        // Details that fail isValid are still returned and published, but they are not stored, so
        // the next load asks the server again.
        if (rideDetails.isValid()) {
          database.saveRideDetails(rideDetails);
        }
      } else {
        AppLog.debug(TAG, "fetchRideDetails not successful");
        rideDetails = null;
        // A failed status is mapped to an ErrorCode from the code and the error body. A successful
        // response with no body also lands here.
        ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
        eventBus.post(new ApiErrorEvent(errorCode));
      }
    } catch (SocketException | SocketTimeoutException se1) {
      // Both catch branches post NETWORK_ERROR; they differ only in the log message.
      rideDetails = null;
      AppLog.debug(TAG, "Network error when fetching ride details", se1);
      eventBus.post(new ApiErrorEvent(ErrorCode.NETWORK_ERROR));
    } catch (IOException e) {
      rideDetails = null;
      AppLog.debug(TAG, "Failed to fetch ride details", e);
      eventBus.post(new ApiErrorEvent(ErrorCode.NETWORK_ERROR));
    }
    return rideDetails;
  }

  /**
   * Reads the details for one trip and publishes the results on the MessageBus
   *
   * @param tripId the trip id to load
   */
  public void loadTripDetails(final long tripId) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Follows the same store-first flow as loadRideDetails, using the trip-specific read,
        // fetch and save calls.
        RideDetails rideDetails = database.getTripDetails(tripId);
        if (rideDetails != null) {
          eventBus.postSticky(new TripRideDetailsHolder(rideDetails));
        } else {
          rideDetails = fetchTripDetails(tripId);
          if (rideDetails != null) {
            eventBus.postSticky(new TripRideDetailsHolder(rideDetails));
          }
        }
      }
    });
  }

  private RideDetails fetchTripDetails(long tripId) {
    RideDetails tripDetails;
    try {

      retrofit2.Response<RideDetailsDTO> response = restClient.getMainService().getTripDetails(true, String.valueOf(tripId)).execute();
      RideDetailsDTO details = response.body();
      if (response.isSuccessful() && details != null) {
        tripDetails = RideDetails.fromRest(details);
        if (tripDetails.isValid()) {
          database.saveTripDetails(tripDetails);
        }
      } else {
        AppLog.debug(TAG, "fetchTripDetails not successfull");
        tripDetails = null;
        ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
        eventBus.post(new ApiErrorEvent(errorCode));
      }
    } catch (SocketException | SocketTimeoutException se1) {
      tripDetails = null;
      AppLog.debug(TAG, "Network error when fetching trip details", se1);
      eventBus.post(new ApiErrorEvent(ErrorCode.NETWORK_ERROR));
    } catch (IOException e) {
      tripDetails = null;
      AppLog.debug(TAG, "Failed to fetch trip details", e);
      eventBus.post(new ApiErrorEvent(ErrorCode.NETWORK_ERROR));
    }
    return tripDetails;
  }

  public void deleteRide(final String rideId) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        RideIdRequest body = new RideIdRequest(rideId);
        retrofit2.Call<Void> call = restClient.getAppService().deleteRide(true, body);
        // enqueue runs the request off this worker and reports through Retrofit's callback, so the
        // executor task ends before the result is known.
        call.enqueue(new retrofit2.Callback<Void>() {
          @Override
          public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
            if (response.isSuccessful()) {
              // Success posts the deleted id as a TextValue. The local store is not changed here.
              eventBus.post(new TextValue(rideId));
            } else {
              ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
              eventBus.post(new RideRequest(errorCode));
            }
          }

          @Override
          public void onFailure(retrofit2.Call<Void> call, Throwable t) {
            ErrorCode errorCode = ErrorCode.fromException(t, context);
            eventBus.post(new RideRequest(errorCode));
          }
        });
      }
    });
  }

  public void updateRideName(final String rideId, final String name) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        RideTitleRequest body = new RideTitleRequest(rideId, name);
        retrofit2.Call<Void> call = restClient.getAppService().updateRideTitle(true, body);
        call.enqueue(new retrofit2.Callback<Void>() {
          @Override
          public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
            if (response.isSuccessful()) {
              eventBus.post(new TripRideRenamedEvent(rideId, name));
              // After a rename, the headers are refetched as a user-triggered refresh, so a
              // failure in that refresh posts BooleanHolder(true).
              refreshAll();
            } else {
              ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
              // Ride rename errors are reported as TripRequest, the same event type used for trip
              // renames.
              eventBus.post(new TripRequest(errorCode));
            }
          }

          @Override
          public void onFailure(retrofit2.Call<Void> call, Throwable t) {
            ErrorCode errorCode = ErrorCode.fromException(t, context);
            eventBus.post(new TripRequest(errorCode));
          }
        });
      }
    });
  }

  public void updateTripName(final String tripId, final String name) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        TripTitleRequest body = new TripTitleRequest(tripId, name);
        retrofit2.Call<Void> call = restClient.getAppService().updateTripTitle(true, body);
        call.enqueue(new retrofit2.Callback<Void>() {
          @Override
          public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
            if (response.isSuccessful()) {
              eventBus.post(new TripRideRenamedEvent(tripId, name));
              refreshAll();
            } else {
              ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
              eventBus.post(new TripRequest(errorCode));
            }
          }

          @Override
          public void onFailure(retrofit2.Call<Void> call, Throwable t) {
            ErrorCode errorCode = ErrorCode.fromException(t, context);
            eventBus.post(new TripRequest(errorCode));
          }
        });
      }
    });
  }

  public void saveLocation(final Route2 location) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The whole Route2 is converted to a DTO and sent as an update. On success, fetchRoutes
        // refetches and republishes the routes.
        Route updateRoute = location.toDto();
        retrofit2.Call<Void> call = restClient.getAppService().updateRoute(true, updateRoute);
        call.enqueue(new retrofit2.Callback<Void>() {
          @Override
          public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
            if (response.isSuccessful()) {
              eventBus.post(new DestinationLocationHolder(location));
              fetchRoutes();
            } else {
              ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
              eventBus.post(new RouteRequest(errorCode));
            }
          }

          @Override
          public void onFailure(retrofit2.Call<Void> call, Throwable t) {
            ErrorCode errorCode = ErrorCode.fromException(t, context);
            eventBus.post(new RouteRequest(errorCode));
          }
        });
      }
    });
  }

  private void fetchDestinations() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          fetchDestinationsData();
        } catch (IOException io) {
          AppLog.warn(TAG, "Failed to fetch destinations: ", io);
        } finally {
          // The stored list is posted even when the fetch fails, so subscribers get a PlaceList
          // after every attempt.
          notifyDestinationsChanged();
        }
      }
    });
  }

  private void fetchRoutes() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          loadRoutes();
        } catch (IOException e) {
          AppLog.warn(TAG, "Failed to fetch routes: ", e);
        } finally {
          notifyRoutesChanged();
        }
      }
    });
  }

  /**
   * Blocks the calling thread. Destinations are fetched first; if that throws, routes are not
   * loaded, but both lists are still published from the store.
   */
  public void fetchNavigationItems() {
    try {
      fetchDestinationsData();
      loadRoutes();
    } catch (IOException e) {
      AppLog.warn(TAG, "Failed to fetch navigation items: ", e);
    } finally {
      notifyDestinationsChanged();
      notifyRoutesChanged();
    }
  }

  private void loadRoutes() throws IOException {
    List<Route> routes = fetchRouteList();
    // A null list means the request failed or returned no body. GPX downloads run only for a
    // non-empty list.
    if (routes != null && !routes.isEmpty()) {
      downloadGpxRoutes(routes);
    }
  }

  private void fetchStatistics() {
    // Asynchronous. Failures are only logged and no event is posted, so the stored statistics stay
    // as they were.
    retrofit2.Call<StatisticsDTO> call = restClient.getMainService().getBoxStatistics(true);
    call.enqueue(new retrofit2.Callback<StatisticsDTO>() {
      @Override
      public void onResponse(retrofit2.Call<StatisticsDTO> call, retrofit2.Response<StatisticsDTO> response) {
        StatisticsDTO statisticsBoxDTO = response.body();
        if (response.isSuccessful() && statisticsBoxDTO != null) {
          StatisticsCard statistics = StatisticsCard.fromRest(statisticsBoxDTO);
          database.saveStatistics(statistics);
        }
      }

      @Override
      public void onFailure(retrofit2.Call<StatisticsDTO> call, Throwable t) {
        AppLog.warn(TAG, "Failed enqueueAppOrPortalStatisticsBoxDTO ", t);
      }
    });
  }

  private void fetchDestinationsData() throws IOException {
    // Asks for destinations changed since the stored time. The new watermark is written before the
    // save, so a failed save does not move it back.
    long lastSyncTime = PreferenceStorage.getDestinationItemsLastSyncTime(context);
    retrofit2.Response<DestinationList> response = restClient.getMainService().getDestinations(true, lastSyncTime).execute();
    DestinationList destinations = response.body();
    if (response.isSuccessful() && destinations != null) {
      PreferenceStorage.setDestinationItemsLastSyncTime(context, destinations.getMaxLastModified());
      database.saveDestinations(destinations.getDestinations());
    }
  }

  private List<Route> fetchRouteList() throws IOException {
    long lastSyncTime = PreferenceStorage.getRouteItemsLastSyncTime(context);
    retrofit2.Response<RoutesResponse> response = restClient.getMainService().getRoutes(true, lastSyncTime).execute();
    RoutesResponse responseBody = response.body();
    if (response.isSuccessful() && responseBody != null) {
      // Returns only the routes this response carried, and downloadGpxRoutes inspects exactly
      // those.
      PreferenceStorage.setRouteItemsLastSyncTime(context, responseBody.getMaxLastModified());
      List<Route> routes = responseBody.getRoutes();
      database.saveRoutes(routes);
      return routes;
    }
    return null;
  }

  private void downloadGpxRoutes(List<Route> routes) {
    for (Route route : routes) {
      // Only GPX routes that arrive without points need a details call. An unsuccessful details
      // response is skipped.
      boolean isGpx = Route2.RouteType.GPX.toString().equals(route.getType());
      boolean missingCoordinates = route.getGpxPoints() == null || route.getGpxPoints().size() == 0;
      if (isGpx && missingCoordinates) {
        try {
          retrofit2.Response<Route> response = restClient.getMainService().getRouteDetails(true, route.getId()).execute();
          Route details = response.body();
          if (response.isSuccessful() && details != null) {
            database.saveRouteGpxData(details);
          }
        } catch (IOException io) {
          // Each route's IOException is caught on its own, so one failed download does not stop
          // the others.
          AppLog.warn(TAG, "Failed to fetch route details: ", io);
        }
      }
    }
  }

  private void notifyRoutesChanged() {
    List<Route2> routes = database.getAllRoutes();
    // Sticky, so screens opened later still receive the current route list.
    eventBus.postSticky(new LocationDataList(routes));
  }

  private void notifyDestinationsChanged() {
    List<com.bosch.ebike.app.common.locations.Route> destinations = database.getAllDestinations();
    eventBus.postSticky(new PlaceList(destinations));
  }

  private void deleteDestination(String id) {
    // Only the local copy is deleted; the server is not contacted.
    database.deleteDestination(id);
    notifyDestinationsChanged();
  }

  private void deleteRoute(String id) {
    database.deleteRoute(id);
    notifyRoutesChanged();
  }

  public boolean isOffline() {
    return AppUtils.isOffline(context);
  }
}
