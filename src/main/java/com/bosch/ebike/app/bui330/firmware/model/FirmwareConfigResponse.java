/*
 * Gson model of a config response, holding a config object with polling.sleep and a _links object
 * with deploymentBase.href and configData.href. FirmwareUpdateLinks.fromResponse flattens this
 * model into three strings. Any nested object missing from the JSON stays null after parsing.
 */
package com.bosch.ebike.app.bui330.firmware.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirmwareConfigResponse {

    @Expose
    @SerializedName("config")
    private FirmwareConfig config;

    /**
     * The underscore key cannot come from the Java field name, so it is mapped explicitly. When
     * _links is absent this field stays null, and FirmwareUpdateLinks handles that case.
     */
    @Expose
    @SerializedName("_links")
    private FirmwareConfigLinks links;

    public FirmwareConfig getConfig() {
        return config;
    }

    public FirmwareConfigLinks getLinks() {
        return links;
    }

    /**
     * Each link object wraps a single href string, and either link object may be missing, in which
     * case the getter returns null.
     */
    public static class FirmwareConfigLinks {

        @Expose
        @SerializedName("deploymentBase")
        private FirmwareDeploymentBaseLink deploymentBase;

        @Expose
        @SerializedName("configData")
        private FirmwareConfigDataLink configData;

        public FirmwareDeploymentBaseLink getDeploymentBase() {
            return deploymentBase;
        }

        public FirmwareConfigDataLink getConfigData() {
            return configData;
        }

        public static class FirmwareConfigDataLink {
            @Expose
            @SerializedName("href")
            private String href;

            public String getHref() {
                return href;
            }
        }

        public static class FirmwareDeploymentBaseLink {

            @Expose
            @SerializedName("href")
            private String href;

            public String getHref() {
                return href;
            }
        }

    }


    public static class FirmwareConfig {
        @Expose
        @SerializedName("polling")
        private FirmwarePollingConfig polling;

        public FirmwarePollingConfig getPolling() {
            return polling;
        }

        /**
         * The sleep value is kept as the raw JSON string and is not parsed into a number or
         * duration here. FirmwareUpdateLinks reads config.polling.sleep without null checks, so
         * both config and polling must be present.
         */
        public static class FirmwarePollingConfig {
            @Expose
            @SerializedName("sleep")
            private String sleep;

            public String getSleep() {
                return sleep;
            }
        }
    }
}
