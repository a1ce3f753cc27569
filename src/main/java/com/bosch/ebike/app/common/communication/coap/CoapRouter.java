/*
 * Routes incoming CoAP requests to handlers chosen by the request's URI path and wraps each reply
 * for the transport the request came in on. The constructor fills one path-to-handler map. Some
 * entries are separate handler objects, and others are private methods here that read the selected
 * device, the persister, the location provider or the backend client. handleRequest looks up the
 * path, runs the handler, and turns a missing path or a thrown exception into a text error
 * response. Each private handler parses an optional protobuf payload, builds a protobuf reply from
 * stored data, and returns it as a content response.
 */
package com.bosch.ebike.app.common.communication.coap;

import android.content.Context;

import com.bosch.ebike.app.common.communication.coap.handlers.BatteryRequestHandler;
import com.bosch.ebike.app.common.communication.coap.handlers.EchoResponder;
import com.bosch.ebike.app.common.communication.coap.handlers.SystemDescriptionHandler;
import com.bosch.ebike.app.common.communication.coap.handlers.TimestampResponder;
import com.bosch.ebike.app.common.communication.coap.handlers.TimezoneResponder;
import com.bosch.ebike.app.common.communication.coap.handlers.UserResponder;
import com.bosch.ebike.app.common.communication.coap.handlers.VersionInfoProvider;
import com.bosch.ebike.app.common.communication.coap.handlers.VersionResponder;
import com.bosch.ebike.app.common.communication.coap.protobuf.CreatedOnProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.DestinationProtos.Destination;
import com.bosch.ebike.app.common.communication.coap.protobuf.DestinationProtos.DestinationType;
import com.bosch.ebike.app.common.communication.coap.protobuf.LicenseProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.LocationProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.RouteDetailsProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.RouteDetailsProtos.RouteDetails;
import com.bosch.ebike.app.common.communication.coap.protobuf.RouteDetailsProtos.RouteDetails.RouteDestination;
import com.bosch.ebike.app.common.communication.coap.protobuf.RouteDetailsProtos.RouteDetails.RouteType;
import com.bosch.ebike.app.common.communication.coap.protobuf.UserDefinedAssistanceModePointProtos.UserDefinedAssistanceModePoint;
import com.bosch.ebike.app.common.communication.coap.protobuf.UserDefinedAssistanceModeProtos.UserDefinedAssistanceMode;
import com.bosch.ebike.app.common.communication.coap.protobuf.UserDefinedAssistanceModeSetProtos.UserDefinedAssistanceModeSet;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.BackendTokenResponseProtos.BackendTokenResponse;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.DestinationsRequestProtos.DestinationsRequest;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.DestinationsResponseProtos.DestinationsResponse;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos.Endpoints;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LicensesProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LicensesProtos.Licenses;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteDetailsRequestProtos.RouteDetailsRequest;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteDetailsResponseProtos.RouteDetailsResponse;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteListRequestProtos.RouteListRequest;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.RouteListResponseProtos.RouteListResponse;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UdamsProtos;
import com.bosch.ebike.app.common.communication.token.DeviceRegistrationClient;
import com.bosch.ebike.app.common.bui.ActivityUploadHandler;
import com.bosch.ebike.app.common.bui.LocationSubscribeHandler;
import com.bosch.ebike.app.common.locations.LocationGeocoder;
import com.bosch.ebike.app.common.locations.Route;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.RoutePoint;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.system.AssistanceLevelPoint;
import com.bosch.ebike.app.common.system.AssistanceLevelPointList;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.GpsPosition;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.model.License;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.protobuf.Timestamp;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The coap message router
 */
public class CoapRouter {

	/**
	 * Log tag passed to every AppLog call in this class.
	 */
	private static final String TAG = "b";

    /**
     * Keys are URI path strings in the form getUriPathString produces, such as "v1/echo". A put
     * with an existing key replaces the earlier handler. The key set is also the list that the
     * "endpoints" handler reports.
     */
    private final Map<String, EndpointHandler> handlers = new HashMap<String, EndpointHandler>();

    /**
     * Source of the currently selected device, which most handlers require before they answer.
     */
    private final DeviceSelector systemManager;

    /**
     * Store that supplies routes, destinations, bikes and licenses to the handlers.
     */
    private final Persister dataStore;

    /**
     * Asked for the last known position when "v1/location" is requested.
     */
    private final LocationGeocoder locationProvider;

    /**
     * Only createErrorResponse reads this field. The handler methods fetch their own factory
     * through getInstance.
     */
    private final CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();

    /**
     * the rest client for accessing the backend endpoints
     */
    private final RestClient backendClient;
    /**
     * Default constructor of {@link CoapRouter}
     *
     * @param context          the application context
     * @param versionInfo      version information wrapper
     * @param userAndConsents  the configured {@link UserManager}
     * @param backendClient    the rest client for backend access
     * @param locationProvider the location provider interface
     */
    public CoapRouter(Context context, VersionInfoProvider versionInfo, UserManager userAndConsents,
                       RestClient backendClient,
                       EventBus bus,
                       Persister dataStore,
                       ScheduledExecutorService executor,
                       DeviceSelector systemManager,
                       LocationGeocoder locationProvider) {

        // Paths are registered before the fields are assigned. This works because the method
        // references only read backendClient, systemManager, dataStore and locationProvider when a
        // request arrives, not at registration.
        handlers.put("v1/echo", new EchoResponder());
        handlers.put("v1/version", new VersionResponder(versionInfo));
        handlers.put("v1/user", new UserResponder(userAndConsents));
        handlers.put("v1/timezone", new TimezoneResponder());
        handlers.put("v1/timestamp", new TimestampResponder());
        handlers.put("v1/system_description",
                new SystemDescriptionHandler(dataStore, systemManager, bus, backendClient));
        handlers.put("v1/battery", new BatteryRequestHandler(context));
        // This one key has no "v1/" prefix, and a peer uses it to discover every registered path,
        // this one included.
        handlers.put("endpoints", request -> handleEndpointList(request));
        handlers.put("v1/activity", new ActivityUploadHandler(userAndConsents,
                dataStore, executor, bus, context));
        handlers.put("v1/location_subscribe", new LocationSubscribeHandler(bus));
        handlers.put("v1/backend_token", (EndpointHandler) this::handleBackendToken);
        handlers.put("v1/saved_route_list", (EndpointHandler) this::handleSavedRouteList);
        handlers.put("v1/saved_route_details", (EndpointHandler) this::handleSavedRouteDetails);
        handlers.put("v1/saved_destinations", (EndpointHandler) this::handleSavedDestinations);
        handlers.put("v1/udams", (EndpointHandler) this::handleUdams);
        handlers.put("v1/location", (EndpointHandler) this::handleLocation);
        handlers.put("v1/licenses", (EndpointHandler) this::handleLicenses);

        // Fields are read later by the private handlers bound through method references above.
        this.backendClient = backendClient;
        this.systemManager = systemManager;
        this.dataStore = dataStore;
        this.locationProvider = locationProvider;
    }

    /**
     * Registers a new endpoint
     *
     * @param endpoint name of the coap endpoint
     * @param handler  the request handler
     */
    public void registerEndpoint(String endpoint, EndpointHandler handler) {
        // Registering a path that already exists silently replaces its handler. This includes the
        // built-in ones added by the constructor.
        handlers.put(endpoint, handler);
    }

    /**
     * Gets the handler registered for the path
     *
     * @param endpoint the endpoint path
     * @return the handler for the endpoint path
     */
    public EndpointHandler getEndpoint(String endpoint) {
        // Returns null for an unregistered path. handleRequest does its own lookup rather than
        // calling this.
        return handlers.get(endpoint);
    }

    /**
     * Represents an endpoint-handler that may return a response to a handled request
     */
    public interface EndpointHandler {

        /**
         * Handles a incoming {@link CoapRequest} and returns the appropriate response
         *
         * @param request the {@link CoapRequest}
         * @return the {@link CoapResponse}
         */
        CoapResponse createResponse(CoapRequest request);

    }

    /**
     * Handle a incoming {@link CoapRequest} and returns the appropriate response
     *
     * @param request the {@link CoapRequest}
     * @return the {@link CoapResponse}
     */
    public final CoapResponse handleRequest(CoapRequest request) {
        // The joined path segments form the lookup key. A request for "v1/echo" with no matching
        // entry falls through to the 404 below.
        String endpoint = request.getMessage().getOptions().getUriPathString();
        AppLog.debug(TAG, "BUI is making a request on " + endpoint);
        EndpointHandler handler = handlers.get(endpoint);

        if (handler != null) {
            try {
                // Handlers that catch their own errors return their own codes, such as
                // BAD_REQUEST. Only exceptions that escape the handler reach the catch below.
                return handler.createResponse(request);
            } catch (Exception e) {
                AppLog.error(TAG, "Failed to create CoAP response", e);
                // Any exception escaping a handler becomes a 500 with the fixed text "Server
                // error", so the peer always gets a reply.
                return createErrorResponse(request,
                        CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "Server error");
            }
        } else {
            AppLog.debug(TAG, "Missing endpoint " + endpoint);
        }

        // Reached only when no handler is registered for the path, because both branches above
        // return when one is found.
        return createErrorResponse(request, CoAP.ResponseCode.NOT_FOUND,
                "No such endpoint");
    }

    /**
     * Creates a message base on passed request
     *
     * @param request  the received CoAP request
     * @param code     the response code
     * @param errorMsg the response error message
     * @return the response
     */
    protected CoapResponse createErrorResponse(final CoapRequest request,
                                               final CoAP.ResponseCode code, final String errorMsg) {
        // The reply is built from the request message so the factory can match it to that request,
        // and the error text becomes the payload.
        Response response =
                responseFactory.createResponseWithText(request.getMessage(),
                        code, errorMsg);
        // Reusing the request's transport sends the reply back over the same channel the request
        // arrived on.
        return new CoapResponse(response, request.getTransport());
    }

    private CoapResponse handleEndpointList(CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();

        AppLog.debug(TAG, "Endpoints returns:" + handlers.keySet());
        // The reply lists every currently registered path, including any added later through
        // registerEndpoint. The order follows HashMap iteration order.
        Endpoints endpoints = EndpointsProtos.Endpoints.newBuilder()
                .addAllEndpoints(handlers.keySet()).build();
        Response response =
                responseFactory.createContentResponse(
                        request.getMessage(), endpoints.toByteArray());
        return new CoapResponse(response, request.getTransport());
    }

    private CoapResponse handleBackendToken(final CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();
        // A new registration client is made for each token request, wrapping the shared backend
        // client.
        DeviceRegistrationClient registrationClient = new DeviceRegistrationClient(backendClient);
        // No selected device means there is no bike data to register, so the handler answers 500
        // "No device" without calling the backend.
        BikeInfo bikeInfo = systemManager.getSelectedDevice();
        if (bikeInfo == null) {
            AppLog.debug(TAG, "No selected device");
            return createErrorResponse(request,
                    CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "No device");
        }
        // The token is requested with four values read from the selected device. A null result is
        // treated as a backend failure.
        DeviceRegistrationClient.TokenResult token =
                registrationClient.fetchBuiToken(bikeInfo.getDescription(), bikeInfo.getStatus(),
                        bikeInfo.getColor(), bikeInfo.getSoftwareVersion());

        if (token != null) {
            // On success the reply carries both the device id and the token from the result.
            BackendTokenResponse response = BackendTokenResponse.newBuilder()
                    .setDeviceId(token.getDeviceId()).setToken(token.getToken()).build();
            Response buildResponse =
                    responseFactory.createContentResponse(
                            request.getMessage(), response.toByteArray());
            return new CoapResponse(buildResponse, request.getTransport());
        } else {
            return createErrorResponse(request,
                    CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "Server error");
        }
    }

    private CoapResponse handleSavedRouteList(final CoapRequest request) {

        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();

        // As in the other route handlers, a missing selected device is reported as 500 before the
        // payload is parsed.
        BikeInfo bikeInfo = systemManager.getSelectedDevice();
        if (bikeInfo == null) {
            AppLog.debug(TAG, "No selected device");
            return createErrorResponse(request,
                    CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "No device");
        }

        try {
            byte[] messagePayload = request.getMessage().getPayload();
            // An invalid payload makes parseFrom throw. The catch below then turns it into
            // BAD_REQUEST "Couldn't parse data", as it does any other exception in this block.
            RouteListRequest routeRequest =
                    RouteListRequest.parseFrom(messagePayload);
            Long timestamp = null;
            // Without a timestamp the full route list is returned. With one, only routes modified
            // since that time are returned.
            if (routeRequest.hasTimestamp()) {
                Timestamp deviceTimestamp = routeRequest.getTimestamp();
                long seconds = deviceTimestamp.getSeconds();
                int nanos = deviceTimestamp.getNanos();
                // Seconds and nanos are combined into epoch milliseconds, and the nanos are
                // truncated. For example, seconds=2 and nanos=1_500_000 give 2000 + 1 = 2001 ms.
                long ts = TimeUnit.SECONDS.toMillis(seconds)
                        + TimeUnit.NANOSECONDS.toMillis(nanos);
                timestamp = Long.valueOf(ts);
            }
            List<Route2> routes;
            if (timestamp != null) {
                routes = dataStore.getRoutesModifiedSince(timestamp.longValue());
            } else {
                routes = dataStore.getAllRoutes();
            }
            AppLog.debug(TAG, "Get saved routes, timestamp:" + timestamp + " routes: " + routes);

            RouteListResponse.Builder response = RouteListResponse.newBuilder();
            // Each entry carries only the route id and its last-modified time. The peer then asks
            // "v1/saved_route_details" for the full data.
            for (Route2 route : routes) {
                Timestamp deviceTimestamp = LocationEncoder.buildTimestamp(route.getLastModified());
                response.addRoutes(RouteListResponse.Route.newBuilder()
                        .setId(route.getId())
                        .setTimestamp(deviceTimestamp).build());

            }
            Response buildResponse =
                    responseFactory.createContentResponse(
                            request.getMessage(), response.build().toByteArray());
            return new CoapResponse(buildResponse, request.getTransport());

        } catch (Exception e) {
            AppLog.debug(TAG, "Couldn't parse saved route list request ", e);
            return createErrorResponse(request, CoAP.ResponseCode.BAD_REQUEST,
                    "Couldn't parse data");
        }

    }

    private CoapResponse handleSavedRouteDetails(final CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();
        BikeInfo bikeInfo = systemManager.getSelectedDevice();
        if (bikeInfo == null) {
            AppLog.debug(TAG, "No selected device");
            return createErrorResponse(request,
                    CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "No device");
        }

        try {
            byte[] messagePayload = request.getMessage().getPayload();
            RouteDetailsRequest routeRequest =
                    RouteDetailsRequest.parseFrom(messagePayload);
            // Ids are looked up one at a time by their decimal string form. An id with no stored
            // route is skipped, so the reply can hold fewer entries than were requested.
            List<Long> routeIds = routeRequest.getIdList();
            RouteDetailsResponse.Builder response = RouteDetailsResponse.newBuilder();
            AppLog.debug(TAG, "Saved route details for " + routeIds);
            for (Long id : routeIds) {
                RouteDetails.Builder details = RouteDetails.newBuilder();
                Route2 route = dataStore.getRoute(String.valueOf(id));
                if (route != null) {
                    AppLog.debug(TAG, "Saved route details with id " + id);
                    // Null names become empty strings because protobuf string setters do not
                    // accept null. The distance is narrowed with an int cast, and routable is true
                    // only for a stored value above zero.
                    details.setId(id)
                            .setLastModifiedAt(LocationEncoder.buildTimestamp(route.getLastModified()))
                            .setStart(buildStartDestination(route))
                            .setDestination(buildEndDestination(route))
                            .setName(valueOrDefault(route.getName(), ""))
                            .setDistance((int) route.getDistance())
                            .setRoutingProfile(toRoutingProfileType(route))
                            .setCreatedOn(toCreatedOn(route))
                            .setCreatedAt(LocationEncoder.buildTimestamp(route.getCreatedAt()))
                            .setType(toRouteType(route))
                            .setRoutable(route.getRoutable() > 0);
                    // Via points are added in list order, so the peer receives the intermediates
                    // in the same sequence as the stored route.
                    for (int i = 0; i < route.getViaPoints().size(); i++) {
                        details.addIntermediate(buildIntermediate(route.getViaPoints().get(i)));
                    }
                    response.addRouteDetails(details);
                }
            }
            Response buildResponse =
                    responseFactory.createContentResponse(
                            request.getMessage(), response.build().toByteArray());
            return new CoapResponse(buildResponse, request.getTransport());
        } catch (Exception e) {
            // Any failure while building the details, not just a parse error, is reported as
            // BAD_REQUEST "Couldn't generate data".
            AppLog.debug(TAG, "Couldn't create saved route detailed request ", e);
            return createErrorResponse(request, CoAP.ResponseCode.BAD_REQUEST,
                    "Couldn't generate data");
        }
    }

    /**
     * Builds the start entry from the route's start id, name and coordinates. A null name is sent
     * as an empty string.
     */
    private RouteDetails.RouteDestination buildStartDestination(Route2 route) {
        LocationProtos.Location.Builder location = LocationEncoder.buildLocationBuilder(
                route.getStartLatitude(), route.getStartLongitude());
        return RouteDestination.newBuilder().setId(route.getStartId())
                .setName(valueOrDefault(route.getStartName(), ""))
                .setLocation(location.build())
                .build();
    }

    /**
     * Mirror of buildStartDestination, using the route's destination id, name and coordinates.
     */
    private RouteDestination buildEndDestination(Route2 route) {
        LocationProtos.Location.Builder location = LocationEncoder.buildLocationBuilder(
                route.getDestinationLatitude(), route.getDestinationLongitude());
        return RouteDestination.newBuilder().setId(route.getDestinationId())
                .setName(valueOrDefault(route.getDestinationName(), ""))
                .setLocation(location.build()).build();
    }

    /**
     * This returns the builder rather than a built message, which lets the caller pass it straight
     * to the repeated-field adder.
     */
    private RouteDestination.Builder buildIntermediate(RoutePoint routePoint) {
        RouteDestination.Builder builder = RouteDestination.newBuilder();
        // Coordinates go through the same LocationEncoder helper as the start and end points, so
        // every location in a route is encoded the same way.
        LocationProtos.Location.Builder location = LocationEncoder.buildLocationBuilder(
                routePoint.getLatitude(), routePoint.getLongitude());
        builder.setId(routePoint.getId())
                .setName(valueOrDefault(routePoint.getName(), ""))
                .setLocation(location.build());
        return builder;
    }

    /**
     * Maps the stored route type onto the protobuf enum case by case. Any value not listed falls
     * to UNRECOGNIZED.
     */
    private RouteDetailsProtos.RouteDetails.RouteType toRouteType(Route2 route) {
        switch (route.getType()) {
            case GPX:
                return RouteType.GPX;
            case NAVIGATION:
                return RouteType.NAVIGATION;
            case TOUR:
                return RouteType.TOUR;
            case SEGMENTED:
                return RouteType.SEGMENTED;
            default:
                return RouteType.UNRECOGNIZED;
        }
    }

    private CreatedOnProtos.CreatedOn toCreatedOn(Route2 route) {
        String createdOn = route.getCreatedOn();
        // Null or empty values map to the field's default value. The known values match regardless
        // of letter case.
        if (createdOn == null || createdOn.isEmpty()) {
            // Enum number 0 is used both here and for unmatched strings below.
            return CreatedOnProtos.CreatedOn.forNumber(0);
        } else if (createdOn.equalsIgnoreCase("mobile")) {
            return CreatedOnProtos.CreatedOn.MOBILE;
        } else if (createdOn.equalsIgnoreCase("bui")) {
            return CreatedOnProtos.CreatedOn.BUI;
        } else if (createdOn.equalsIgnoreCase("online")) {
            return CreatedOnProtos.CreatedOn.ONLINE;
        } else {
            return CreatedOnProtos.CreatedOn.forNumber(0);
        }
    }

    /**
     * Any routing profile not listed is sent as ECO, the same value as the first case.
     */
    private RouteDetails.RoutingProfileType toRoutingProfileType(Route2 route) {
        switch (route.getRoutingProfile()) {
            case ECO:
                return RouteDetails.RoutingProfileType.ECO;
            case NICE:
                return RouteDetails.RoutingProfileType.NICE;
            case SHORT:
                return RouteDetails.RoutingProfileType.SHORT;
            case ECO_45:
                return RouteDetails.RoutingProfileType.ECO_45;
            case NICE_45:
                return RouteDetails.RoutingProfileType.NICE_45;
            case SHORT_45:
                return RouteDetails.RoutingProfileType.SHORT_45;
            default:
                return RouteDetails.RoutingProfileType.ECO;
        }
    }

    private CoapResponse handleSavedDestinations(final CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();
        BikeInfo bikeInfo = systemManager.getSelectedDevice();
        // Like the route handlers, this answers 500 "No device" when no device is selected, even
        // though destinations are read from the persister.
        if (bikeInfo == null) {
            AppLog.debug(TAG, "No selected device");
            return createErrorResponse(request,
                    CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "No device");
        }

        try {
            byte[] messagePayload = request.getMessage().getPayload();
            DestinationsRequest destinationRequest =
                    DestinationsRequest.parseFrom(messagePayload);
            Long timestamp = null;
            if (destinationRequest.hasTimestamp()) {
                Timestamp deviceTimestamp = destinationRequest.getTimestamp();
                long seconds = deviceTimestamp.getSeconds();
                int nanos = deviceTimestamp.getNanos();
                // Same conversion as in handleSavedRouteList. For example, seconds=10 and
                // nanos=999_999_999 give 10000 + 999 = 10999 ms.
                long ts = TimeUnit.SECONDS.toMillis(seconds)
                        + TimeUnit.NANOSECONDS.toMillis(nanos);
                timestamp = Long.valueOf(ts);
            }
            List<Route> addresses;
            if (timestamp != null) {
                // With a timestamp only changed entries are read. Without one, every stored
                // destination is read.
                addresses = dataStore.getDestinationsModifiedSince(timestamp.longValue());
            } else {
                addresses = dataStore.getAllDestinations();
            }

            DestinationsResponse.Builder response = DestinationsResponse.newBuilder();
            for (Route address : addresses) {

                // Only entries whose type equals "address", ignoring case, are sent. Every other
                // type is skipped, so the reply can be empty.
                if (!"address".equalsIgnoreCase(address.getType())) {
                    continue;
                }

                Destination.Builder destination = Destination.newBuilder();
                LocationProtos.Location.Builder location = LocationEncoder.buildLocationBuilder(
                        address.getLatitude(), address.getLongitude());
                // Each kept entry is sent with type ADDRESS. Null name, city and street become
                // empty strings.
                destination.setId(address.getId())
                        .setName(valueOrDefault(address.getName(), ""))
                        .setType(DestinationType.ADDRESS)
                        .setLocation(location)
                        .setLastModified(LocationEncoder.buildTimestamp(address.getLastModified()))
                        .setCity(valueOrDefault(address.getCity(), ""))
                        .setStreet(valueOrDefault(address.getStreet(), ""));
                response.addDestinations(destination);
            }
            Response buildResponse =
                    responseFactory.createContentResponse(
                            request.getMessage(), response.build().toByteArray());
            return new CoapResponse(buildResponse, request.getTransport());
        } catch (Exception e) {
            // A bad payload and any other failure in this block both yield BAD_REQUEST "No valid
            // payload".
            AppLog.debug(TAG, "Couldn't create saved destimnation request ", e);
            return createErrorResponse(request, CoAP.ResponseCode.BAD_REQUEST,
                    "No valid payload");
        }
    }

    private CoapResponse handleUdams(final CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();
        BikeInfo bikeInfo = systemManager.getSelectedDevice();
        if (bikeInfo == null) {
            AppLog.debug(TAG, "No selected device");
            return createErrorResponse(request,
                    CoAP.ResponseCode.INTERNAL_SERVER_ERROR, "No device");
        }
        // The set is always added to the reply below, so a device with no owner still gets one
        // Udams entry, carrying only default values.
        UserDefinedAssistanceModeSet.Builder udam = UserDefinedAssistanceModeSet.newBuilder();
        if (bikeInfo.getOwner() != null) {
            // only a bike with an owner gets its assistance modes added
            Bike bike = dataStore.getBikeBySerial(bikeInfo.getOwner());
            AppLog.debug(TAG, "UDAM response for bike " + bike);
            if (bike == null) {
                Response response =
                        responseFactory.createResponse(
                                request.getMessage(), CoAP.ResponseCode.INTERNAL_SERVER_ERROR);
                return new CoapResponse(response, request.getTransport());
            }

            // parseTimestamp returns null for a non-numeric or null string, and then the timestamp
            // field is simply left unset.
            Long timestamp = parseTimestamp(bike.getCustomAssistanceLevelsTimestamp());
            udam.setDriveUnitPartNumber(bike.getPartNumber());
            udam.setDriveUnitSerialNumber(bike.getSerialNumber());
            if (timestamp != null) {
                udam.setTimestamp(LocationEncoder.buildTimestamp(timestamp.longValue()));
            }

            // Each stored point list becomes one assistance mode, and each point keeps its x and y
            // in the original order.
            List<AssistanceLevelPointList> levelPoints = bike.getAssistanceLevelPoints();
            for (AssistanceLevelPointList pointList : levelPoints) {
                UserDefinedAssistanceMode.Builder mode = UserDefinedAssistanceMode.newBuilder();
                List<AssistanceLevelPoint> points = pointList.getPoints();
                for (AssistanceLevelPoint point : points) {
                    UserDefinedAssistanceModePoint.Builder modePoint =
                            UserDefinedAssistanceModePoint.newBuilder();
                    modePoint.setX(point.getX());
                    modePoint.setY(point.getY());
                    mode.addPoints(modePoint);
                }
                udam.addModes(mode);
            }
        }
        UdamsProtos.Udams.Builder buildArgs =
                UdamsProtos.Udams.newBuilder().addUdam(udam);
        Response buildResponse =
                responseFactory.createContentResponse(request.getMessage(),
                        buildArgs.build().toByteArray());
        return new CoapResponse(buildResponse, request.getTransport());
    }

    private CoapResponse handleLocation(CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();
        // A null position means nothing is known yet. The peer then gets SERVICE_UNAVAILABLE with
        // no payload instead of an error text.
        GpsPosition position = locationProvider.getLastLocation();
        AppLog.debug(TAG, "Get CoAP location:" + position);

        if (position == null) {
            Response response =
                    responseFactory.createResponse(
                            request.getMessage(), CoAP.ResponseCode.SERVICE_UNAVAILABLE);
            return new CoapResponse(response, request.getTransport());
        } else {
            // The position's time, latitude and longitude are encoded into a single location
            // payload.
            byte[] payload = LocationEncoder.encode(new LocationData(position.getTime(),
                    position.getLatitude(), position.getLongitude()));
            Response response =
                    responseFactory.createContentResponse(request.getMessage(), payload);
            return new CoapResponse(response, request.getTransport());
        }
    }

    /**
     * Unlike most handlers here, this one does not require a selected device. It returns every
     * stored license.
     */
    private CoapResponse handleLicenses(CoapRequest request) {
        CoapMessageFactory responseFactory = CoapMessageFactory.getInstance();
        final List<License> licenseList = dataStore.getLicenses();
        final Licenses.Builder builder = LicensesProtos.Licenses.newBuilder();
        AppLog.debug(TAG, "Get CoAP licenses:" + licenseList);
        for (License license : licenseList) {
            LicenseProtos.License.Builder coapLicense = LicenseProtos.License.newBuilder();
            coapLicense.setProductId(license.getProductId());
            // A license is marked available only when its stored availability is above zero.
            coapLicense.setAvailable(license.getAvailability() > 0);
            coapLicense.setPurchaseDate(license.getPurchaseDate());
            coapLicense.setValidUntil(license.getValidUntil());
            builder.addLicenses(coapLicense);
        }
        // An empty license list still produces a valid, empty Licenses message rather than an
        // error.
        final byte[] payload = builder.build().toByteArray();
        Response response =
                responseFactory.createContentResponse(request.getMessage(), payload);
        return new CoapResponse(response, request.getTransport());
    }

    private Long parseTimestamp(String timestamp) {
        try {
            // Long.valueOf throws NumberFormatException for both null and non-numeric input, so
            // both cases end in the null return below.
            return Long.valueOf(timestamp);
        } catch (NumberFormatException e) {
            AppLog.debug(TAG, "Error converting timestamp");
        }
        return null;
    }

    private String valueOrDefault(String value, String def) {
        // Used before every protobuf string setter here, because those setters do not accept null.
        return value != null ? value : def;
    }

}
