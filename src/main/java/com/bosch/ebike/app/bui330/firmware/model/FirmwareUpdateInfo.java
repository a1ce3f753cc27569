/*
 * Gson model of a deployment response: an action id plus a deployment whose chunks each list
 * artifacts and key/value metadata. FirmwareUpdateMetadata reads only the first chunk and its
 * first artifact, taking the version, name, md5 hash, size and download href from them. Any object
 * missing from the JSON is left null.
 */
package com.bosch.ebike.app.bui330.firmware.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FirmwareUpdateInfo {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("deployment")
    private FirmwareDeployment deployment;

    public String getId() {
        return id;
    }

    public FirmwareDeployment getDeployment() {
        return deployment;
    }

    /**
     * Holds the chunk list. A response without chunks, or with an empty list, makes the
     * FirmwareUpdateMetadata constructor fail when it calls get(0).
     */
    public static class FirmwareDeployment {
        @Expose
        @SerializedName("download")
        private String download;

        @Expose
        @SerializedName("update")
        private String update;

        @Expose
        @SerializedName("chunks")
        private List<FirmwareDeploymentChunk> chunks;

        public List<FirmwareDeploymentChunk> getChunks() {
            return chunks;
        }

        /**
         * One firmware part; its version and name are copied into FirmwareUpdateMetadata.
         */
        public static class FirmwareDeploymentChunk {
            @Expose
            @SerializedName("part")
            private String part;

            @Expose
            @SerializedName("version")
            private String version;

            @Expose
            @SerializedName("name")
            private String name;

            /**
             * Starts as null, and Gson leaves it null when the key is absent, so a missing list is
             * null rather than empty and must be checked before get(0).
             */
            @Expose
            @SerializedName("artifacts")
            private List<FirmwareChunkArtifact> artifacts = null;

            @Expose
            @SerializedName("metadata")
            private List<FirmwareChunkMetadata> metadata = null;

            public String getVersion() {
                return version;
            }

            public String getName() {
                return name;
            }

            public List<FirmwareChunkArtifact> getArtifacts() {
                return artifacts;
            }

            public List<FirmwareChunkMetadata> getMetadata() {
                return metadata;
            }

            /**
             * A downloadable file whose hashes, size and _links are read when
             * FirmwareUpdateMetadata is built.
             */
            public static class FirmwareChunkArtifact {

                @Expose
                @SerializedName("filename")
                private String filename;

                @Expose
                @SerializedName("hashes")
                private FirmwareArtifactHashes hashes;

                /**
                 * Boxed, so a missing size stays null; FirmwareUpdateMetadata unboxes it into an
                 * int, which throws NullPointerException when the value is null.
                 */
                @Expose
                @SerializedName("size")
                private Integer size;

                @Expose
                @SerializedName("_links")
                private FirmwareArtifactLinks links;

                public FirmwareArtifactHashes getHashes() {
                    return hashes;
                }

                public Integer getSize() {
                    return size;
                }

                public FirmwareArtifactLinks getLinks() {
                    return links;
                }

                public static class FirmwareArtifactLinks {
                    @Expose
                    @SerializedName("download")
                    private FirmwareDownloadLink download;

                    @Expose
                    @SerializedName("md5sum")
                    private FirmwareMd5SumLink md5sum;

                    @Expose
                    @SerializedName("download-http")
                    private FirmwareDownloadHttpLink downloadHttp;

                    @Expose
                    @SerializedName("md5sum-http")
                    private FirmwareMd5SumHttpLink md5sumHttp;

                    public FirmwareDownloadLink getDownload() {
                        return download;
                    }

                    public static class FirmwareMd5SumLink {
                        @Expose
                        @SerializedName("href")
                        private String href;

                    }


                    public static class FirmwareDownloadHttpLink {
                        @Expose
                        @SerializedName("href")
                        private String href;
                    }

                    public static class FirmwareDownloadLink {
                        @Expose
                        @SerializedName("href")
                        private String href;

                        public String getHref() {
                            return href;
                        }
                    }

                    public static class FirmwareMd5SumHttpLink {
                        @Expose
                        @SerializedName("href")
                        private String href;
                    }


                }

                /**
                 * Only md5 has a getter, and its value becomes md5Hash; sha1 is parsed but has no
                 * getter.
                 */
                public static class FirmwareArtifactHashes {
                    @Expose
                    @SerializedName("sha1")
                    private String sha1;

                    @Expose
                    @SerializedName("md5")
                    private String md5;

                    public String getMd5() {
                        return md5;
                    }

                }

            }

            /**
             * Free-form key/value pair whose two sides are plain strings; nothing in this model
             * interprets them.
             */
            public static class FirmwareChunkMetadata {
                @Expose
                @SerializedName("key")
                private String key;

                @Expose
                @SerializedName("value")
                private String value;

                public String getKey() {
                    return key;
                }

                public String getValue() {
                    return value;
                }
            }
        }
    }
}
