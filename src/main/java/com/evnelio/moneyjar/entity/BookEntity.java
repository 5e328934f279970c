/*
 * Builds a request body out of three nested beans, for device, network and content paging. Every
 * field is private and has only a setter, so values go in through the setters and come out only
 * when the object is serialised. There each field's name becomes its JSON key. Most values, sizes
 * and indexes included, are strings; only contentType is an int and catIds a list of integers.
 */
package com.evnelio.moneyjar.entity;

import java.util.ArrayList;

/**
 * app/getChannelItem 的请求体，由 Gson 写出（字段名即 JSON 键）
 */
public class BookEntity {

    /**
     * Any of the three parts not set through its setter stays null.
     */
    private DeviceBean device;

    private NetworkBean network;

    private ContentParamsBean contentParams;

    public void setDevice(DeviceBean device) {
        this.device = device;
    }

    public void setNetwork(NetworkBean network) {
        this.network = network;
    }

    public void setContentParams(ContentParamsBean contentParams) {
        this.contentParams = contentParams;
    }

    public static class DeviceBean {

        private String mac;

        private String androidId;

        private String model;

        private String vendor;

        private String osType;

        private String osVersion;

        private String deviceType;

        /**
         * Screen height and width are String fields, so the JSON carries them quoted rather than
         * as numbers.
         */
        private String screenHeight;

        private String screenWidth;

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setAndroidId(String androidId) {
            this.androidId = androidId;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public void setOsType(String osType) {
            this.osType = osType;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setScreenHeight(String screenHeight) {
            this.screenHeight = screenHeight;
        }

        public void setScreenWidth(String screenWidth) {
            this.screenWidth = screenWidth;
        }
    }

    public static class NetworkBean {

        /**
         * The underscore in cellular_id stays because the field name is the JSON key; renaming the
         * field changes the request.
         */
        private String cellular_id;

        private String connectionType;

        private String ipv4;

        public void setCellular_id(String cellular_id) {
            this.cellular_id = cellular_id;
        }

        public void setConnectionType(String connectionType) {
            this.connectionType = connectionType;
        }

        public void setIpv4(String ipv4) {
            this.ipv4 = ipv4;
        }
    }

    public static class ContentParamsBean {

        private String pageSize;

        private String adCount;

        private String pageIndex;

        /**
         * contentType is an int, so it is sent as 0 when never set, whereas an unset String field
         * stays null.
         */
        private int contentType;

        /**
         * Serialised as a JSON array of numbers, for example [1, 3].
         */
        private ArrayList<Integer> catIds;

        public void setPageSize(String pageSize) {
            this.pageSize = pageSize;
        }

        public void setAdCount(String adCount) {
            this.adCount = adCount;
        }

        public void setPageIndex(String pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public void setCatIds(ArrayList<Integer> catIds) {
            this.catIds = catIds;
        }
    }
}
