/*
 * Downloads firmware images for a BUI device identified by serial number, stores them under the
 * app's files directory, and tracks their progress in the repository. startDownload checks on the
 * executor that the serial is not already active and that the device is online. downloadFirmware
 * then records DOWNLOADING and enqueues the HTTP request. The response handler streams the body
 * into a temp folder, moves it to Firmware_Downloads/<serial>/<version>_<md5>, and compares the
 * file's MD5 with the metadata hash. A match stores DOWNLOAD_COMPLETE and posts
 * FirmwareUpdateMetadataHolder, and each failure stores FAILED and posts
 * FirmwareDownloadFailedEvent.
 */
package com.bosch.ebike.app.bui330.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bosch.ebike.app.bui330.firmware.event.FirmwareDownloadFailedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetadataHolder;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;
import com.bosch.ebike.app.common.CancellableCallback;
import com.bosch.ebike.app.common.communication.coap.protobuf.VersionProtos;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.bui330.persistence.Bui330Repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class FirmwareDownloader {
    /**
     * Serves both as the log tag and as the prefix of the callback tag, so for serial "123" the
     * callback tag is "a123".
     */
    private static final String TAG = "a";
    private final ScheduledExecutorService executor;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final Bui330Repository downloadStateStore;
    private final RestClient restClient;
    private final EventBus eventBus;
    /**
     * Serial numbers added by downloadFirmware; canStartDownload refuses a serial found here,
     * which keeps a second request for the same device from starting.
     */
    private final List<String> activeDownloads = new ArrayList<>();

    public FirmwareDownloader(Context context, ScheduledExecutorService executor,
                              EventBus eventBus, Bui330Repository downloadStateStore, RestClient client) {
        this.context = context;
        this.eventBus = eventBus;
        this.executor = executor;
        this.downloadStateStore = downloadStateStore;
        this.restClient = client;
        // Fetched once here and reused by isNetworkAvailable for every download check.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registering here is what lets onDeviceRemovedEvent receive events, which the bus
        // delivers on a background thread.
        eventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceRemovedEvent(DeviceRemovedEvent deviceRemovedEvent) {
        // The device description is used as the serial number, so it has to equal the serial used
        // for the download folder and the request tag.
        String serialNumber = deviceRemovedEvent.getDevice().getDescription();

        // Uses the same tag that downloadFirmware gives its callback, then deletes the device's
        // folder so no stored firmware is left for it.
        CancellableCallback.cancelByTag(TAG + serialNumber);
        deleteDownload(serialNumber);
    }

    /**
     * Returns null instead of throwing when no file is given, so callers can pass a null file
     * through; a non-existent file still throws FileNotFoundException.
     */
    public FileInputStream openFile(File file) throws FileNotFoundException {
        if (file != null) {
            return new FileInputStream(file.getAbsolutePath());
        }
        return null;
    }

    public void startDownload(final String authorizationHeader, final FirmwareUpdateMetadata metadata) {
        // The checks and the request setup run on the executor, so the caller's thread is not
        // blocked; when a check fails nothing is reported back, and the attempt is only logged.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!canStartDownload(metadata.getBuiSerialNumber())) {
                    AppLog.info(TAG, "Aborting startDownload. canStartDownload = FALSE");
                    return;
                }

                FirmwareDownloader.this.downloadFirmware(authorizationHeader, metadata);
            }
        });
    }

    /**
     * Returns the file in Firmware_Downloads/<serial> whose name sorts last, split into version
     * and hash; returns null if the folder is missing or empty.
     */
    public DownloadedFile findLatestDownload(String serialNumber) {
        String downloadPath = getDownloadPath(serialNumber);

        File downloadDirectory = new File(downloadPath);
        File[] files = downloadDirectory.listFiles();
        if (files != null && files.length > 0) {
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return ((File) o1).getName().compareTo(((File) o2).getName());
                }
            });
            File file = files[files.length - 1];
            String fileName = file.getName();

            String[] versionHash = fileName.split("_");
            if (versionHash.length == 2) {
                String version = versionHash[0];
                String hash = versionHash[1];
                return new DownloadedFile(file, serialNumber, version, hash);
            } else {
                // a file with an unexpected name makes the folder invalid, so the folder is deleted
                AppLog.debug(TAG, "ERROR! Wrong file name - should be version_md5Hash but is: " + fileName);
                deleteRecursively(downloadDirectory);
                // A null result here makes handleDownloadResponse write the response body afresh.
                return null;
            }
        }
        return null;
    }

    /**
     * Removes the serial's folder with all its contents; a missing folder is left as it is.
     */
    public void deleteDownload(String serialNumber) {
        String downloadPath = getDownloadPath(serialNumber);
        deleteRecursively(new File(downloadPath));
    }

    private String getDownloadPath(String serialNumber) {
        String downloadDirectory = getDownloadDirectory();
        // Serial "123" gives <filesDir>/Firmware_Downloads/123; saveResponseBody passes "temp_123"
        // to get the sibling temp folder.
        return downloadDirectory + File.separator + serialNumber;
    }

    public String getDownloadDirectory() {
        return context.getFilesDir().getAbsolutePath() + File.separator + "Firmware_Downloads";
    }

    private boolean canStartDownload(String serialNumber) {
        // All three must hold: the serial is not in activeDownloads, AppUtils does not report
        // offline, and the active network is connected.
        return !activeDownloads.contains(serialNumber) &&
                !AppUtils.isOffline(context) && isNetworkAvailable();
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String buildFileName(FirmwareUpdateMetadata metadata) {
        return metadata.getFirmwareVersion() + "_" + metadata.getMd5Hash();
    }

    /**
     * Reads the first run of four dot-separated digit groups found anywhere in the file name into
     * major, minor, bugfix and internal; returns null if there is no such run or a number cannot
     * be parsed.
     */
    public VersionProtos.Version parseVersion(File file) {
        String fileName = file.getName();
        if (fileName == null) {
            return null;
        }

        VersionProtos.Version.Builder bui330Version;

        Pattern pattern = Pattern.compile("(\\d+?)\\.(\\d+?)\\.(\\d+?)\\.(\\d+?)");

        final Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            int major = 0;
            int minor = 0;
            int buildFix = 0;
            int build = 0;
            // A digit run too long for an int throws NumberFormatException here, and the catch
            // turns that into a null result.
            try {
                major = Integer.parseInt(matcher.group(1));
                minor = Integer.parseInt(matcher.group(2));
                buildFix = Integer.parseInt(matcher.group(3));
                build = Integer.parseInt(matcher.group(4));

                bui330Version = VersionProtos.Version.newBuilder()
                        .setMajor(major).setMinor(minor).setBugfix(buildFix).setInternal(build);
            } catch (Exception e) {
                AppLog.warn(TAG, "Failed to parse fileName string: " + fileName + " message: " + e.getMessage());
                return null;
            }
        } else {
            bui330Version = null;
        }

        if (bui330Version != null) {
            return bui330Version.build();
        } else {
            return null;
        }
    }

    /**
     * Called on the executor from startDownload; the response or error arrives later through the
     * callback, whose handlers do all the file and state work.
     */
    private void downloadFirmware(final String authorizationHeader, final FirmwareUpdateMetadata metadata) {
        final String serialNumber = metadata.getBuiSerialNumber();
        // Marks the serial busy and records DOWNLOADING in the repository before the request is
        // made.
        activeDownloads.add(serialNumber);
        downloadStateStore.updateState(serialNumber, FirmwareUpdateMetadata.FirmwareUpdateState.DOWNLOADING);

        // The same tag, TAG plus serial number, is given to the new callback below and is used by
        // onDeviceRemovedEvent, which ties all three to one device.
        CancellableCallback.cancelByTag(TAG + serialNumber);

        Call<ResponseBody> call = restClient.getNewsService().downloadFile(authorizationHeader, metadata.getDownloadHref());
        call.enqueue(new CancellableCallback<ResponseBody>(TAG + serialNumber) {
            @Override
            public void handleResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleDownloadResponse(response, metadata);
            }

            @Override
            public void handleError(Call<ResponseBody> call, Throwable t) {
                // A transport failure is mapped to an ErrorCode and reported like any other
                // failure, so the stored state becomes FAILED.
                ErrorCode errorCode = ErrorCode.fromException(t, context);
                AppLog.warn(TAG, "Failed FirmwareDownload", t);
                handleDownloadFailure(errorCode, metadata);
            }
        });

        activeDownloads.remove(serialNumber);
    }

    /**
     * Turns the HTTP response into either a hash-checked, completed download or a failure; returns
     * the updated metadata on success and null otherwise.
     */
    private FirmwareUpdateMetadata handleDownloadResponse(Response<ResponseBody> response,
                                                          FirmwareUpdateMetadata metadata) {
        FirmwareUpdateMetadata updatedMetadata = null;

        if (response.isSuccessful()) {
            String serialNumber = metadata.getBuiSerialNumber();

            // If a file is already stored for this serial, the body is not written and the call is
            // reported as UNKNOWN_ERROR in the else branch.
            DownloadedFile downloadedFile = findLatestDownload(serialNumber);
            if (downloadedFile == null) {
                downloadedFile = saveResponseBody(metadata, response.body());
                // A null result means the folder could not be made, the copy threw, or the move
                // failed; each of these is reported as UNKNOWN_ERROR.
                if (downloadedFile == null) {
                    handleDownloadFailure(ErrorCode.UNKNOWN_ERROR, metadata);
                    return null;
                }

                String expectedMd5Hash = metadata.getMd5Hash();
                // calculateMd5 returns uppercase hex, so equalsIgnoreCase accepts the metadata
                // hash in either case; its error text contains spaces and cannot match, so a read
                // failure ends in MD5_HASH_ERROR.
                String md5Hash = calculateMd5(downloadedFile.getFile());

                if (md5Hash.equalsIgnoreCase(expectedMd5Hash)) {
                    AppLog.debug(TAG, "MD5 hash is matching. (Metadata:'" + expectedMd5Hash + "'" + " -> File:'" + md5Hash + "')");
                    metadata = new FirmwareUpdateMetadata.FirmwareUpdateMetadataBuilder(metadata)
                            .setState(FirmwareUpdateMetadata.FirmwareUpdateState.DOWNLOAD_COMPLETE).build();
                    // The full metadata with the new state is saved first, then updateState
                    // supplies the instance that is posted and returned.
                    downloadStateStore.update(metadata);
                    updatedMetadata = downloadStateStore.updateState(serialNumber, FirmwareUpdateMetadata.FirmwareUpdateState.DOWNLOAD_COMPLETE);
                    eventBus.post(new FirmwareUpdateMetadataHolder(updatedMetadata));
                    return updatedMetadata;
                } else {
                    AppLog.debug(TAG, "MD5 hash is not matching. Metadata:'" + expectedMd5Hash + "'"
                            + " -> File:'" + md5Hash + "'");
                    // The mismatching file is deleted and the repository entry removed before the
                    // failure is reported.
                    deleteDownload(serialNumber);
                    downloadStateStore.remove(serialNumber);
                    ErrorCode errorCode = ErrorCode.MD5_HASH_ERROR;
                    AppLog.debug(TAG, "Failed FirmwareDownload. Errorcode: " + errorCode);
                    handleDownloadFailure(errorCode, metadata);
                }
            } else {
                ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
                AppLog.debug(TAG, "Failed FirmwareDownload. Errorcode: " + errorCode);
                handleDownloadFailure(errorCode, metadata);
            }
        } else {
            // For a non-2xx status, the status code and the error body decide the ErrorCode.
            ErrorCode errorCode = ErrorCode.fromResponse(response.code(), response.errorBody());
            AppLog.debug(TAG, "Failed FirmwareDownload. Errorcode: " + errorCode);
            handleDownloadFailure(errorCode, metadata);
        }

        return updatedMetadata;
    }

    /**
     * Every failure path ends here: the metadata is copied with state FAILED, saved, and posted
     * with its error code for listeners.
     */
    private void handleDownloadFailure(ErrorCode errorCode, FirmwareUpdateMetadata metadata) {
        metadata = new FirmwareUpdateMetadata.FirmwareUpdateMetadataBuilder(metadata)
                .setState(FirmwareUpdateMetadata.FirmwareUpdateState.FAILED).build();
        downloadStateStore.update(metadata);
        eventBus.post(new FirmwareDownloadFailedEvent(metadata, errorCode));
    }


    /**
     * Copies the body into Firmware_Downloads/temp_<serial>/<version>_<md5>, then renames it into
     * the serial's own folder, so findLatestDownload never sees a half-written file; returns null
     * on any failure.
     */
    private DownloadedFile saveResponseBody(FirmwareUpdateMetadata metadata, ResponseBody body) {
        InputStream inputStream;
        OutputStream outputStream = null;

        String serialNumber = metadata.getBuiSerialNumber();
        File tempDirectory = new File(getDownloadPath("temp_" + serialNumber));
        File finalDirectory = new File(getDownloadPath(serialNumber));

        if (ensureDirectory(tempDirectory.getAbsolutePath())) {
            String fileName = buildFileName(metadata);
            File fileTemp = new File(tempDirectory, fileName);
            inputStream = body.byteStream();

            try {
                // Copies in 4096-byte chunks until read returns -1; fileSize is only logged.
                byte[] fileReader = new byte[4096];
                long fileSize = 0;

                outputStream = new FileOutputStream(fileTemp);

                AppLog.debug(TAG, "writeResponseBodyFile() start streaming file");
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                    fileSize += read;
                }
                AppLog.debug(TAG, "writeResponseBodyFile() end streaming file size: " + fileSize);
                // Flushing before the rename makes sure the buffered bytes are in the temp file
                // when it is moved.
                outputStream.flush();

                ensureDirectory(finalDirectory.getAbsolutePath());
                File fileFinal = new File(finalDirectory, fileName);
                // renameTo reports failure by returning false rather than throwing, so that case
                // is logged and null is returned.
                boolean isRenamed = fileTemp.renameTo(fileFinal);
                if (isRenamed) {
                    return new DownloadedFile(fileFinal, serialNumber,
                            metadata.getFirmwareVersion(), metadata.getMd5Hash());
                } else {
                    AppLog.debug(TAG, "writeResponseBodyFile() could not move from temp directory");
                }
                return null;
            } catch (IOException e) {
                // On a read or write error the final folder is removed too, so no partial download
                // stays behind for this serial.
                deleteRecursively(finalDirectory);
                AppLog.debug(TAG, "writeResponseBodyFile IOException: " + e.toString());
                return null;
            } finally {
                // Runs on every exit path, including after a successful move, so the temp folder
                // never outlives the call; the streams are closed afterwards, and close errors are
                // only logged.
                deleteRecursively(tempDirectory);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        AppLog.debug(TAG, e.toString());
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        AppLog.debug(TAG, e.toString());
                    }
                }
            }
        } else {
            AppLog.debug(TAG, "writeResponseBodyFile() could not create temp directory");
        }
        return null;
    }

    /**
     * Works depth-first, removing children before their parent, because File.delete fails on a
     * non-empty directory; a null or missing file is ignored.
     */
    private void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    /**
     * Returns true if the path already is a directory or mkdirs created it; returns false for an
     * empty name or a failed creation, for example when a plain file already sits at that path.
     */
    private static boolean ensureDirectory(String directoryName) {
        if (TextUtils.isEmpty(directoryName)) {
            return false;
        }
        File dir = new File(directoryName);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * Hashes the file in 4096-byte chunks and returns the digest as 32 uppercase hex characters;
     * on any error it returns a fixed text instead of throwing.
     */
    public static String calculateMd5(File file) {
        String hash;
        try (InputStream is = new FileInputStream(file.getAbsolutePath())) {

            byte[] buffer = new byte[4096];
            int read = 0;

            MessageDigest digest = MessageDigest.getInstance("MD5");

            while (read != -1) {
                read = is.read(buffer);
                // The last read returns -1, which this guard skips, and the loop then ends on that
                // value.
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            hash = toHexString(digest.digest());
        } catch (FileNotFoundException e) {
            AppLog.error(TAG, "Downloaded firmware file not found when calculating MD5 hash");
            hash = "NO MD5 HASH CALCULATED";
        } catch (IOException ioe) {
            AppLog.error(TAG, "IOException when calculating MD5 hash for downloaded firmware", ioe);
            hash = "NO MD5 HASH CALCULATED";
        } catch (NoSuchAlgorithmException e) {
            AppLog.error(TAG, "NoSuchAlgorithmException when calculating MD5 hash for downloaded firmware");
            hash = "NO MD5 HASH CALCULATED";
        }
        return hash;
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X formats a negative Byte as unsigned, so each byte gives exactly two characters:
            // -1 gives "FF" and 10 gives "0A".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Inner class describing a stored firmware file: key holds the serial number, and version and
     * md5Hash come from the file name or from the metadata.
     */
    public class DownloadedFile {
        private final String key;
        private final File file;
        private final String version;
        private final String md5Hash;

        public DownloadedFile(File file, String key, String version, String md5Hash) {
            this.file = file;
            this.key = key;
            this.version = version;
            this.md5Hash = md5Hash;
        }

        public File getFile() {
            return file;
        }

        public String getVersion() {
            return version;
        }

        public String getMd5Hash() {
            return md5Hash;
        }
    }
}
