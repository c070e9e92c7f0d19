/*
 * Declares nine listeners, each with onComplete(int result, String msg). It also declares
 * SDKFuncListener, through which channel SDKs report back, and ResultDefine, the result codes.
 * Types nested in an interface are implicitly public and static.
 */
package com.calrevia.sdkbase.define;

/**
 * The callbacks a game registers, and the result codes they receive.
 */
public interface CalreviaListener {

    interface LoginListener {
        void onComplete(int result, String msg);
    }

    interface BindListener {
        void onComplete(int result, String msg);
    }

    interface SwitchListener {
        void onComplete(int result, String msg);
    }

    interface PurchaseListener {
        void onComplete(int result, String msg);
    }

    interface ShareListener {
        void onComplete(int result, String msg);
    }

    interface SkusListListener {
        void onComplete(int result, String msg);
    }

    interface LogOffListener {
        void onComplete(int result, String msg);
    }

    interface GetAccountInfoListener {
        void onComplete(int result, String msg);
    }

    /**
     * On SUCCESS, msg carries the new order id rather than a message.
     */
    interface GetOrderListener {
        void onComplete(int result, String msg);
    }

    /**
     * How a channel SDK hands its results back to the platform.
     */
    interface SDKFuncListener {
        /**
         * One LoginDataEntity carries both success and failure; getResult tells them apart.
         */
        void loginCallback(LoginDataEntity loginDataEntity);

        void shareCallback(int result, String msg);
    }

    /**
     * The codes start at 1, so 0 is not a result code.
     */
    class ResultDefine {
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
        public static final int CANCER = 3;
        public static final int VERIFY_PURCHASE_ERROR = 4;
        public static final int SKUS_DETAILS_LIST_EMTPY = 5;
        public static final int TWITTER_NEED_INSTALL_APP = 6;
    }
}
