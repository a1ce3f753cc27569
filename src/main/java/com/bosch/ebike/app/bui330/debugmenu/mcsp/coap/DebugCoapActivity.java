/*
 * Debug screen that exercises CoAP communication with the selected bike device through single echo
 * posts, timed ping series, sized data transfers and a burst of 100 echo calls. A
 * DebugCoapPresenter relays communication state changes to showConnectionStatus, which enables the
 * button bar only on an ESTABLISHED state. Ping and data tests run as sequential rounds tracked by
 * a PingStats object. Each round fills the shared sendBuffer with fresh data and sends it as an
 * echo request. On a Success reply the echo is checked against sendBuffer before the next round
 * goes out. Results are moved onto the UI thread with runOnUiThread before views are touched, and
 * the log grows upward with the newest line first.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ebike.app.bui330.AppResources;
import com.bosch.ebike.app.bui330.Bui330Handler;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapRequests;
import com.bosch.ebike.app.common.communication.coap.CoapResult;
import com.bosch.ebike.app.common.communication.coap.CoapResultHandler;
import com.bosch.ebike.app.common.communication.mcsp.ChannelId;
import com.bosch.ebike.app.common.communication.mcsp.logging.ByteUtils;
import com.bosch.ebike.app.common.devicemanager.DeviceManager;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.event.CommunicationState;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.server.resources.Resource;
import org.greenrobot.eventbus.EventBus;

/**
 * Test of MCSP layer.
 */
public class DebugCoapActivity extends AppCompatActivity implements ConnectionStateView {

    private static final String TAG = "DebugCoapActivity";
    /**
     * Local resource tree rooted at v1 whose children supply the endpoint names shown in the
     * spinner.
     */
    private CoapResource coapServer;
    private Spinner endpointSpinner;
    private LinearLayout buttonBar;
    private TextView resultView;
    private EditText inputField;
    /**
     * Encoder reused by sendPing for every echo request of a ping or data series.
     */
    private CoapRequests encoder = new CoapRequests();
    /**
     * Device captured by selectDevice and used by every round of the current test.
     */
    private BikeInfo selectedDevice;
    private ArrayList<String> endpoints = new ArrayList<>();
    /**
     * Counts echo replies shown by appendReceived; reset by onClearClicked.
     */
    private int responseCount;
    /**
     * Send time of the last single echo post; appendReceived measures elapsed time from it.
     */
    private long startTime;
    /**
     * Payload of the most recent ping or data attempt, reused across attempts of equal size and
     * compared against each echoed reply.
     */
    private byte[] sendBuffer;
    private DebugCoapPresenter presenter;
    /**
     * Echoed bytes summed over the current batch, used for the overall transfer rate at the end.
     */
    private int totalBytes;
    /**
     * Start of the current batch, used for the overall transfer rate.
     */
    private long batchStartTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.debug_mcsp_view);
        endpointSpinner = (Spinner) findViewById(AppResources.IdResources.debug_spinner_endpoints);
        buttonBar = (LinearLayout) findViewById(AppResources.IdResources.debug_button_bar);
        resultView = (TextView) findViewById(AppResources.IdResources.result_content);
        inputField = (EditText) findViewById(AppResources.IdResources.input_data);
        inputField.setText("testdata");
        registerResources();
        // Buttons stay disabled until the presenter reports an ESTABLISHED connection.
        setButtonsEnabled(false);
        presenter = createPresenter();
        // Paired with detach in onDestroy.
        presenter.attach(this);
    }

    private DebugCoapPresenter createPresenter() {
        DebugCoapPresenter presenter = new DebugCoapPresenter(EventBus.getDefault());
        return presenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Enables or disables every child of the bar at once, so any button added to it follows the
     * connection state.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (buttonBar != null) {
            for (int j = 0; j < buttonBar.getChildCount(); j++) {
                buttonBar.getChildAt(j).setEnabled(enabled);
            }
        }

    }

    @Override
    public void showConnectionStatus(BikeInfo device, CommunicationState communicationState) {
        // State is accepted only for the device the system manager currently has selected; a
        // missing or different device produces an error toast instead.
        BikeInfo connectedDevice = AppServices.getInstance().getSystemManager().getSelectedDevice();
        AppLog.debug(TAG, "showDeviceConnectionStatus(), communicationState: " + communicationState.name());
        if (connectedDevice == null || device == null) {
            Toast.makeText(getApplicationContext(), "Error: information on selected device missing",
                    Toast.LENGTH_SHORT).show();
        } else if (!connectedDevice.getId().equals(device.getId())) {
            Toast.makeText(getApplicationContext(), "Error: BT address differs between selected device and connected device",
                    Toast.LENGTH_SHORT).show();
        } else {
            // INACTIVE only disables the buttons, with no toast.
            if (communicationState == CommunicationState.INACTIVE) {
                setButtonsEnabled(false);
            } else {
                String status;
                if (communicationState == CommunicationState.ESTABLISHING) {
                    status = "Connecting to: " + connectedDevice.getDescription();
                    setButtonsEnabled(false);
                } else if (communicationState == CommunicationState.ESTABLISHED) {
                    setButtonsEnabled(true);
                    status = "Connected";
                } else if (communicationState == CommunicationState.DEACTIVATING) {
                    status = "Lost connection to: " + connectedDevice.getDescription();
                    setButtonsEnabled(false);
                } else {
                    // Any other state shows no toast
                    return;
                }
                Toast.makeText(getApplicationContext(), status,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void appendReceived(final String text) {
        if (resultView != null) {
            // Elapsed time is measured from startTime, which onPostClicked sets when the echo post
            // is sent.
            long endTime = System.currentTimeMillis();
            CharSequence result = resultView.getText();
            String newLine = ". Received: [" + text + "] in " + (endTime - startTime) + " ms";
            prependLog(newLine);
            responseCount++;
        }
    }

    /**
     * Overwrites the top line, which is the newest entry, so repeated progress messages update in
     * place instead of piling up; with no newline the whole text is replaced. Right after a
     * Starting line is prepended, the first progress line takes its place.
     */
    private void replaceFirstLine(String line) {
        String all = resultView.getText().toString();
        int lineIdx = all.indexOf("\n");
        if (lineIdx > -1) {
            resultView.setText(line + "\n" + all.substring(lineIdx + 1));
        } else {
            resultView.setText(line);
        }
    }

    private void prependLog(String logLine) {
        String all = logLine + "\n" + resultView.getText();
        resultView.setText(all);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter and drops its view reference, ending state updates to this
        // activity.
        presenter.detach();
    }

    private void registerResources() {
        coapServer = new CoapResource("v1");
        coapServer.add(new EchoResource());
        coapServer.add(new UserResource());
        // Each child of v1 becomes a spinner entry with a leading slash, so EchoResource gives
        // /echo.
        endpoints = listEndpoints(coapServer);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, endpoints);
        endpointSpinner.setAdapter(spinnerAdapter);
    }

    private ArrayList<String> listEndpoints(CoapResource server) {
        ArrayList<String> endpoints = new ArrayList<>();
        for (Resource res : server.getChildren()) {
            endpoints.add("/" + res.getName());
        }
        return endpoints;
    }

    /**
     * Adds the leading slash used by spinner entries, so version becomes /version.
     */
    String toPath(String endPoint) {
        return "/" + endPoint;
    }


    public void onGetClicked(View v) {
        String endpoint = endpointSpinner.getSelectedItem().toString();
        // Only logs the chosen endpoint; no GET request is sent for any entry.
        if (endpoint.toLowerCase().equals("/.wellknown/core")) {
            AppLog.debug(TAG, "/.wellknown/core");
        } else if (endpoint.toLowerCase().equals(toPath("version"))) {

            AppLog.debug(TAG, toPath("version"));
        } else {
            AppLog.debug(TAG, "'" + endpoint + "' not a valid GET endpoint");
        }
    }

    public void onPostClicked(View v) {
        String endpoint = endpointSpinner.getSelectedItem().toString();
        // Only /echo, compared case-insensitively, sends a request; it posts the input text and
        // times the reply from startTime.
        if (endpoint.toLowerCase().equals(toPath("echo"))) {
            AppLog.debug(TAG, toPath("echo"));
            if (inputField == null) {
                return;
            }
            CoapRequests encoder = new CoapRequests();
            final String sendPayload = inputField.getText().toString();
            CoapRequest request = encoder.createEchoRequest(sendPayload.getBytes());
            AppLog.debug(TAG, "Sending payload: " + sendPayload);
            startTime = System.currentTimeMillis();
            BikeInfo selectedDevice = AppServices.getInstance().getSystemManager().getSelectedDevice();
            if (selectedDevice == null) {
                AppLog.debug(TAG, "No device selected");
                return;
            }
            BikeManager manager = AppServices.getInstance().getSettingsStore().getHandler(selectedDevice.getDeviceName());
            // The request goes out only if the device's handler is a DeviceManager; otherwise
            // nothing is sent or logged on screen.
            if (manager instanceof DeviceManager) {
                ((DeviceManager) manager).sendCoapRequest(selectedDevice, request, r -> deliverResult(endpoint, r));
            }
        } else {
            AppLog.debug(TAG, "'" + endpoint + "' not a valid POST endpoint");
        }
    }

    private void deliverResult(String endpoint, CoapResult result) {
        // Handling runs on the UI thread whichever thread delivers the result, because it updates
        // views.
        runOnUiThread(() -> {
            handleResult(endpoint, result);
        });
    }

    private void handleResult(String endpoint, CoapResult result) {
        AppLog.debug(TAG, "Got '" + endpoint + "' result: " + result);
        // Non-Success results are only written to the debug log.
        if (result instanceof CoapResult.Success) {
            appendReceived(((CoapResult.Success) result).getResponse().getPayloadString());
        }
    }

    private byte[] fillRandomBuffer(byte[] byteBuffer, int state) {
        // Adding 3 and clearing the low two bits rounds up to a multiple of 4: 50 gives 52, 400
        // stays 400, 1 gives 4.
        final int bytesToSend = (state + 3) & ~3; // Round up to nearest multiple of 4
        // The buffer is reused when its length already matches, so a series of one size allocates
        // once.
        if (byteBuffer == null || byteBuffer.length != bytesToSend) {
            AppLog.debug(TAG, "Creating new sendbuffer with size " + bytesToSend);
            byteBuffer = new byte[bytesToSend];
        }
        // Each 4-byte word holds a counter that starts at a random int and rises by one per word,
        // stored low byte first.
        int r = (new Random()).nextInt();
        for (int i = 0; i < byteBuffer.length; i += 4, r++) {
            byteBuffer[i] = (byte) (r & 0xFF);
            byteBuffer[i + 1] = (byte) ((r >>> 8) & 0xFF);
            byteBuffer[i + 2] = (byte) ((r >>> 16) & 0xFF);
            byteBuffer[i + 3] = (byte) ((r >>> 24) & 0xFF);
        }
        return byteBuffer;
    }

    /**
     * Stores the selected device in the field read by later rounds; logs and returns false when
     * none is selected.
     */
    private boolean selectDevice() {
        selectedDevice = AppServices.getInstance().getSystemManager().getSelectedDevice();
        if (selectedDevice == null) {
            prependLog("No device selected");
            return false;
        }
        return true;
    }

    public void onPingClicked(View v) {
        if (!selectDevice()) {
            return;
        }

        // 50 rounds of a 20-byte payload; the large variant sends 400 bytes per round.
        final PingStats pingStats = new PingStats(50, 20);
        prependLog("Starting PING to send " + pingStats.payloadSize + " bytes, repeated " + pingStats.remaining);

        batchStartTime = System.currentTimeMillis();
        // Batch totals are reset before the first round.
        totalBytes = 0;

        sendPingRound(selectedDevice, pingStats);
    }

    public void onPingLargeClicked(View v) {
        if (!selectDevice()) {
            return;
        }

        final PingStats pingStats = new PingStats(50, 400);
        prependLog("Starting PING to send " + pingStats.payloadSize + " bytes, repeated " + pingStats.remaining);

        batchStartTime = System.currentTimeMillis();
        totalBytes = 0;

        sendPingRound(selectedDevice, pingStats);
    }

    private void sendPingRound(BikeInfo device, PingStats pingStats) {
        sendPing(device, pingStats, (result -> onPingResponse(pingStats, device, result)));
    }

    private void onPingResponse(PingStats pingStats, BikeInfo device, CoapResult result) {
        runOnUiThread(() -> {
            handlePingResponse(result, pingStats, device);
        });
    }

    private void handlePingResponse(CoapResult r, final PingStats pingStats, BikeInfo device) {
        // handlePingResult retries other results first; a failure arrives here only when no
        // retry could be sent.
        if (!(r instanceof CoapResult.Success)) {
            prependLog("Ping stopped, request failed");
            return;
        }
        Response response = ((CoapResult.Success) r).getResponse();
        // sendBuffer still holds this round's payload because the next round is sent only after
        // this check.
        verifyResponse(sendBuffer, response.getPayload());
        totalBytes += response.getPayloadSize();
        // Round-trip time is read before advance, which moves the index to the next slot.
        final int rtt = (int) (System.currentTimeMillis() - pingStats.currentSendTime());
        // Returns the rounds left and stamps this round's receive time.
        int nbrRemaining = pingStats.advance();
        if (nbrRemaining > 0) {
            // currentIndex now equals the number of completed rounds.
            replaceFirstLine("Ping " + pingStats.currentIndex() + ": " + response.getPayloadSize() + " bytes took " + rtt + " millis, " + pingStats.remaining + " left");
            sendPingRound(device, pingStats);
        } else {
            // After the last advance the index equals the round count, for example 50 for
            // onPingClicked.
            prependLog("Ping " + response.getPayloadSize() + " bytes " + pingStats.currentIndex() + " times, average ping=" + pingStats.averageRoundTrip());
            if (pingStats.retryCount > 0) {
                prependLog("Request retried: " + pingStats.retryCount + " times");
            }
        }
    }

    private boolean sendPing(BikeInfo device, PingStats pingstats, CoapResultHandler callback) {
        // Stamps the send time at the current index; a retry overwrites it, so round-trip time
        // counts from the last attempt.
        pingstats.recordSend(System.currentTimeMillis());
        // Refills the shared buffer with new random data for every attempt, including retries.
        sendBuffer = fillRandomBuffer(sendBuffer, pingstats.payloadSize);
        CoapRequest request = encoder.createEchoRequest(sendBuffer);
        AppLog.debug(TAG, "Create echo request with payloadsize " + request.getMessage().getPayload().length);
        BikeManager manager = AppServices.getInstance().getSettingsStore().getHandler(device.getDeviceName());
        // Pings and data rounds go only to a Bui330Handler; false tells the caller nothing was
        // sent.
        if (manager instanceof Bui330Handler) {
            return ((Bui330Handler) manager).sendCoapRequest(device, request, result -> handlePingResult(callback, pingstats, device, result));
        } else {
            prependLog("No BUI330 device connected");
            return false;
        }
    }

    /**
     * Success goes straight to the round callback; any other result is resent from the UI thread
     * for as long as results are not Success, each attempt adding one to retryCount.
     */
    private void handlePingResult(CoapResultHandler callback, PingStats pingStats, BikeInfo device, CoapResult result) {
        if (result instanceof CoapResult.Success) {
            callback.execute(result);
        } else {
            runOnUiThread(() -> {
                // The logged number is the count before this retry, 0 for the first.
                prependLog("Response result is not 'Success' - retrying (" + pingStats.retryCount + ")");
                pingStats.retryCount++;
                if (!sendPing(device, pingStats, callback)) {
                    callback.execute(CoapResult.Failure.INSTANCE);
                }
            });
        }
    }

    /**
     * Unlike sendPing, this gives the caller no result when no Bui330Handler is found.
     */
    private void sendRequest(BikeInfo device, CoapRequest request, CoapResultHandler callback) {
        BikeManager manager = AppServices.getInstance().getSettingsStore().getHandler(device.getDeviceName());
        if (manager instanceof Bui330Handler) {
            ((Bui330Handler) manager).sendCoapRequest(device, request, result -> handleRequestResult(callback, device, request, result));
        } else {
            runOnUiThread(() -> prependLog("No BUI330 device connected"));
        }
    }

    private void handleRequestResult(CoapResultHandler callback, BikeInfo device, CoapRequest request, CoapResult result) {
        if (result instanceof CoapResult.Success) {
            callback.execute(result);
        } else {
            runOnUiThread(() -> prependLog("Response result is not 'Success' - retrying"));
            // Resends the same request object until a Success arrives; only Success results ever
            // reach callback.
            sendRequest(device, request, callback);
        }
    }


    public void onFotaClicked(View v) {
        if (!selectDevice()) {
            return;
        }
        prependLog("Starting simulated FOTA to send 60000 bytes, repeated 20 times");
        batchStartTime = System.currentTimeMillis();
        totalBytes = 0;
        // 20 rounds of 60000 bytes; 60000 is already a multiple of 4, so no padding is added.
        final PingStats pingStats = new PingStats(20, 60000);
        sendDataRound(selectedDevice, pingStats);
    }

    public void onCoapClicked(View v) {
        if (!selectDevice()) {
            return;
        }
        prependLog("Starting execution of multiple COAP (echo) calls");
        // Runs the 100 sends off the UI thread; each result is moved back with runOnUiThread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 100; i++) {
                    String payload = Integer.toString(i) + " : v1/echo";
                    Request coapRequest = messageFactory.createPostRequest("v1/echo", payload.getBytes());
                    CoapRequest requestForPublicAPI = new CoapRequest(coapRequest, ChannelId.CHANNEL_0);
                    // Requests go out back to back without waiting for replies, unlike the ping
                    // series.
                    DebugCoapActivity.this.sendRequest(selectedDevice, requestForPublicAPI, r -> postToUi(r));
                }

            }

            private void postToUi(CoapResult result) {
                runOnUiThread(() -> {
                    logCoapResult(result);
                });
            }

            private void logCoapResult(CoapResult result) {
                // The cast holds because handleRequestResult passes only Success results to this
                // callback.
                Response response = ((CoapResult.Success) result).getResponse();
                String data = "COAP " + new String(response.getPayload());
                // Each reply overwrites the top line, so only the latest COAP reply text stays
                // visible.
                replaceFirstLine(data);
            }
        });
    }

    public void onDataClicked(View v) {
        // Usage is shown before the device check, so it appears even when no device is selected.
        printUsage();
        if (!selectDevice()) {
            return;
        }

        String sizeStr = inputField.getText().toString();
        int bytes_to_send = 5000;
        int repeats = 10;
        // Input 100:10 fails this parse and is split at the colon into 100 bytes and 10 repeats.
        // Input 100:x keeps 100 bytes and the default 10 repeats. Text with no colon after its
        // first character keeps 5000 bytes by 10.
        try {
            bytes_to_send = Integer.parseInt(sizeStr);
        } catch (NumberFormatException ne) {
            int index = sizeStr.indexOf(":");
            if (index > 0) {
                try {
                    bytes_to_send = Integer.parseInt(sizeStr.substring(0, index));
                    repeats = Integer.parseInt(sizeStr.substring(index + 1));
                } catch (NumberFormatException ne2) {
                    AppLog.debug(TAG, "Can not parse: " + sizeStr + " setting default.");
                }

                // The 65536 cap is applied only in the colon branch.
                if (bytes_to_send > 65536) {
                    bytes_to_send = 65536;
                }
            }
        }
        // Writes the values actually used back into the field, so an unparseable entry becomes
        // 5000:10.
        sizeStr = Integer.toString(bytes_to_send) + ":" + Integer.toString(repeats);
        inputField.setText(sizeStr);

        prependLog("Starting to send " + bytes_to_send + " bytes, repeated " + repeats);
        batchStartTime = System.currentTimeMillis();
        totalBytes = 0;
        final PingStats pingStats = new PingStats(repeats, bytes_to_send);
        // False means no Bui330Handler was found for the device.
        if (!sendDataRound(selectedDevice, pingStats)) {
            prependLog("Error - failed to send data");
        }
    }

    private boolean sendDataRound(BikeInfo device, PingStats pingStats) {
        return sendPing(device, pingStats, (result -> onDataResponse(pingStats, device, result)));
    }

    private void onDataResponse(PingStats pingStats, BikeInfo device, CoapResult result) {
        runOnUiThread(() -> {
            handleDataResponse(result, pingStats, device);
        });
    }

    private void handleDataResponse(CoapResult r, final PingStats pingStats, BikeInfo device) {
        // A failure arrives here only when a retry could not be sent, because handlePingResult
        // resends every other result.
        if (!(r instanceof CoapResult.Success)) {
            prependLog("Data transfer stopped, request failed");
            return;
        }
        Response response = ((CoapResult.Success) r).getResponse();
        verifyResponse(sendBuffer, response.getPayload());
        totalBytes += response.getPayloadSize();
        // The echoed payload crosses the link twice, so twice its size is paired with this round's
        // round-trip time.
        float xferRate = ByteUtils.transferRate(2 * response.getPayloadSize(), (int) (System.currentTimeMillis() - pingStats.currentSendTime()));
        if (pingStats.advance() > 0) {
            // The next round is sent before the progress line is written, so a failed send is
            // reported instead of progress.
            if (!sendDataRound(device, pingStats)) {
                prependLog("Failed to send next data!");
            } else {
                replaceFirstLine("Transfer of " + response.getPayloadSize() + " bytes (both ways), ping transfer rate " + xferRate + " kBytes/sec, " + pingStats.remaining + " repeats left");
            }
        } else {
            // Overall rate: all echoed bytes, doubled for both directions, over the time since the
            // batch began.
            prependLog("Sent, and received data OK, " + totalBytes + " bytes (both ways) at " + ByteUtils.transferRate(2 * totalBytes, (int) (System.currentTimeMillis() - batchStartTime)) + " kBytes/sec");
            if (pingStats.retryCount > 0) {
                prependLog("Request retried: " + pingStats.retryCount + " times");
            }
        }
    }

    /**
     * Per-series bookkeeping with remaining rounds, payload size and per-round send and receive
     * times indexed by the current round. A series of max rounds ends when advance returns 0, and
     * at that point index equals max.
     */
    public class PingStats {
        public int remaining;
        public int payloadSize;
        public long[] sendTimes;
        public long[] receiveTimes;
        private int index = 0;
        public int retryCount = 0;

        public PingStats(int max, int payload) {
            remaining = max;
            payloadSize = payload;
            sendTimes = new long[max];
            receiveTimes = new long[max];
        }

        /**
         * Overwrites the slot for the current round, so a retried round keeps its latest send
         * time.
         */
        public void recordSend(long sendTime) {
            sendTimes[index] = sendTime;
        }

        /**
         * Mean of receive minus send over all slots, with integer division: round trips of 10 and
         * 30 ms average to 20.
         */
        public int averageRoundTrip() {
            int sum = 0;
            for (int i = 0; i < sendTimes.length; i++) {
                sum += receiveTimes[i] - sendTimes[i];
            }
            return sum / sendTimes.length;
        }

        public int advance() {
            // Keeps an earlier receive stamp if the slot already has one.
            if (receiveTimes[index] == 0) {
                receiveTimes[index] = System.currentTimeMillis();
            }
            // Each call with rounds left consumes one: for max 3, remaining goes 3, 2, 1, 0 while
            // index goes 0 to 3.
            if (remaining > 0) {
                remaining--;
                index++;
            }
            return remaining;
        }

        public int currentIndex() {
            return index;
        }

        /**
         * Callers read this before advance moves the index on.
         */
        public long currentSendTime() {
            return sendTimes[index];
        }
    }

    /**
     * Logs size and content mismatches between the sent buffer and the echo; both checks can fire
     * for one response.
     */
    private void verifyResponse(byte[] request, byte[] response) {

        if (request == null || response == null) {
            prependLog("Response was null!");
            return;
        }
        if (request.length != response.length) {
            prependLog("Size of response does not match sent data, is " + response.length);
        }
        if (!Arrays.equals(request, response)) {
            prependLog("Response does NOT match sent data!");
        }
    }

    private void printUsage() {
        prependLog("Enter number of bytes to transfer MAX 65536 - defaults to 5000 * 10, use ':' to repeat test.\n Eg 100:10 will send 100 bytes 10 times");
    }

    public void onPutClicked(View v) {
        final String endpoint = endpointSpinner.getSelectedItem().toString();
        // Only logs the chosen endpoint; no PUT request is sent.
        if (endpoint.toLowerCase().equals(toPath("battery"))) {
            AppLog.debug(TAG, toPath("battery"));
        } else {
            AppLog.debug(TAG, "'" + endpoint + "' not a valid PUT endpoint");
        }
    }

    public void onClearClicked(View v) {
        if (inputField != null) {
            inputField.setText("testdata");
        }
        if (resultView != null) {
            resultView.setText("");
        }
        // The reply counter is reset along with the log, and the input returns to its initial
        // text.
        responseCount = 0;
    }
}
