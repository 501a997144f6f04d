/*
 * Holds app-wide constants: server addresses, intent action and message key strings, timer values,
 * and status codes grouped in nested interfaces and classes. CENTRAL_SERVER, GEOCODER_SERVER and
 * the UDP host and port are non-final statics that other code may reassign at run time. Every
 * other value is a compile-time constant that Java inlines into callers, so changing one means
 * recompiling those callers. Each group is its own number space: for example, 1 means
 * WAIT_MATCHING, MATCHED, BUSY or GOOD depending on the group.
 */
package com.jaltenex.jiezu.passenger.model;

public class Constants {
    /**
     * The base URL includes scheme and port, with no trailing slash.
     */
    public static String CENTRAL_SERVER = "http://controller.sample-host.example:8800";

    /**
     * Base of the geocoder that POISearchTask asks; non-final like CENTRAL_SERVER.
     */
    public static String GEOCODER_SERVER = "http://api.map.baidu.com";

    public final static String TAXI_ID = "TAXI_ID";
    public final static int TAXI_POSITION = 1000;
    public static final String USER_CONFLICT = "user_conflict";
    public static final String APP_TYPE = "1";
    public static final int PAGE_SIZE = 20;

    /**
     * Interface used only as a namespace; its fields are implicitly public static final.
     */
    public interface PASSENGER_STATUS {
        int FREE = 0;
        int WAIT_MATCHING = 1;
        int WAIT_CAR = 2;
        int CALL_CAB = 3;
    }

    /**
     * Values run from -1 to 6. An int field left at its default of 0 reads as WAITING_MATCHING.
     */
    public interface BOOKING_STATUS {
        int ERROR = -1;
        int WAITING_MATCHING = 0;
        int MATCHED = 1;            //匹配完成 司机接单
        int SUCCESS = 2;            //同意BooKing
        int FAILD = 3;
        int TIME_OUT = 4;           //系统自动放弃booking
        int CANCEL = 5;             //乘客取消Booking
        int NO_AVAILABLE_VEHICLE = 6;   //系统无车辆可以接单
    }

    public interface TIMER {
        int SEARCH_COUNT_DOWN = 60;
        int PASSENGER_LOCATION_RATE = 5;
        int POSTER_RATE = 5;
        int XMPP_CONNECTION_MONITOR_INTERVAL = 5;
        int PASSENGER_MSG = 5;
        int CALL_CAB_LOCK_INTERVAL = 10;
    }

    public static class VEHICLE_STATUS {
        public static final int FREE = 0;
        public static final int BUSY = 1;
        public static final int MATCHED = 2;
    }

    /**
     * 1000 also equals SERVICE_STATUS.START and TAXI_POSITION, so a value only has meaning once
     * its group is known.
     */
    public static class CALL_CAB_STATUS {
        public static final int SUCCESS = 1000;
        public static final int FAILED = 2000;
    }

    public static class EVALUATE {
        public static final int IGNORE = 0;
        public static final int GOOD = 1;
        /**
         * Bad is negative, so the sign alone separates good, ignored and bad ratings.
         */
        public static final int BAD = -1;
    }

    public static class UDP_SERVVER_CONFIG {
        public static final String PRT = "+JZRPT:CUSRSP,";
        /**
         * Reassignable like CENTRAL_SERVER, unlike the final PRT prefix above.
         */
        public static String SERVER = "udp.sample-host.example";
        public static int SERVER_PORT = 8004;
    }

    public static class SERVICE_STATUS {
        public static final int START = 1000;
        public static final int CONNECT = 1001;
        public static final int DISCONNECT = 1002;

    }

    /**
     * 配置
     */
    public static class XMPP_CONFIGER {

        // 推送服务的名字
        public static final String SERVICE_NAME = "com.jaltenex.jiezu.passenger.push.PUSHSERVICE";
        /**
         * Domains.
         */
        public static final String DOMAINS = "@jiezu";
        /**
         * Message info.
         */
        public static final String MESSAGE_FROM = "from";
        public static final String MESSAGE_TO = "to";
        public static final String MESSAGE_SUBJECT = "subject";
        public static final String MESSAGE_BODY = "body";
        public static final String CURRENT_ACTIVITY_NAME = "MapUI";
        /**
         * Intent's ACTION for Xmpp
         */

        public static final String ACTION_XMPP_SERVER_ERROR = "com.jaltenex.push.ACTION_XMPP_SERVER_ERROR";
        /**
         * Android matches intent actions by exact string, so senders and receivers must use these
         * same constants.
         */
        public static final String ACTION_XMPP_USER_CONFLICT = "com.jaltenex.push.ACTION_XMPP_USER_CONFLICT";
        public static final String ACTION_MESSAGE_RECEIVED = "com.jaltenex.push.ACTION_MESSAGE_RECEIVED";
        public static final String ACTION_XMPP_CONNECTION_CLOSED_ON_ERROR = "com.jaltenex.push.ACTION_XMPP_CONNECTION_CLOSED_ON_ERROR";
        public static final String ACTION_XMPP_RECONNECT = "com.jaltenex.push.ACTION_XMPP_RECONNECT";
        public static final String ACTION_XMPP_RECONNECT_SUCCESSED = "com.jaltenex.push.ACTION_XMPP_RECONNECT_SUCCESSED";

        public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
        public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
        public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";


    }
}
