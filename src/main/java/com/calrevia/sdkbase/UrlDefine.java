/*
 * Declares the endpoint addresses the SDK needs, covering login, binding, orders, purchase checks,
 * user and guild data, and web pages.
 */
package com.calrevia.sdkbase;

public interface UrlDefine {
    String loginUrl();

    String bindUrl();

    String switchUrl();

    String aggrementUrl();

    String unBindUrl();

    String getOrderUrl();

    String verifyPurchaseUrl();

    String userInfoUrl();

    String guildInfoUrl();

    /**
     * WebView entry link.
     */
    String webviweUrl();

    String logOffUrl();

}
