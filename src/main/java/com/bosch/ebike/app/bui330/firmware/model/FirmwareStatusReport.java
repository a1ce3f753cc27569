/*
 * Gson request body for the PUT in ConfigDataService, made of a data block that describes the
 * device and a status block. The four-argument constructor fills both blocks at once: it stamps
 * first_contact with the current time and fixes the result to success and execution to closed. The
 * nested classes are non-static inner classes, so they need an enclosing instance, which that
 * constructor supplies by building them itself.
 */
package com.bosch.ebike.app.bui330.firmware.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirmwareStatusReport {

    @Expose
    @SerializedName("data")
    private FirmwareReportData data;

    @Expose
    @SerializedName("status")
    private FirmwareStatus status;

    /**
     * Leaves data and status null; with Gson's default settings, null fields are left out of the
     * JSON.
     */
    public FirmwareStatusReport() {
    }

    public class FirmwareReportData {
        @Expose
        @SerializedName("serial")
        private String serial;

        @Expose
        @SerializedName("part_number")
        private String partNumber;

        @Expose
        @SerializedName("hw_version")
        private String hwVersion;

        @Expose
        @SerializedName("sw_version_initial")
        private String swVersionInitial;

        @Expose
        @SerializedName("first_contact")
        private String firstContact;

        public FirmwareReportData(String serial, String partNumber, String hwVersion, String swVersionInitial, String firstContact) {
            this.serial = serial;
            this.partNumber = partNumber;
            this.hwVersion = hwVersion;
            this.swVersionInitial = swVersionInitial;
            this.firstContact = firstContact;
        }
    }

    public class FirmwareStatus {
        @Expose
        @SerializedName("result")
        private FirmwareResult result;

        @Expose
        @SerializedName("execution")
        private String execution;

        public FirmwareStatus(FirmwareResult result, String execution) {
            this.result = result;
            this.execution = execution;
        }

    }

    public class FirmwareResult {
        @Expose
        @SerializedName("finished")
        private String finished;

        public FirmwareResult(String finished) {
            this.finished = finished;
        }

    }

    public FirmwareStatusReport(String serialNumber, String partNumber, String hardwareVersion, String initialFirmwareVersion) {
        // first_contact is the current epoch time in milliseconds written as decimal digits; for
        // example, 1234 ms becomes "1234". The value is taken when the report object is
        // constructed, not when it is sent.
        data = new FirmwareReportData(serialNumber, partNumber, hardwareVersion, initialFirmwareVersion, Long.toString(System.currentTimeMillis()));
        FirmwareResult result = new FirmwareResult("success");
        // Whatever values are passed in, this constructor always reports result finished as
        // "success" and execution as "closed".
        status = new FirmwareStatus(result, "closed");
    }
}
