/*
 * Builds each endpoint address by appending a fixed path to one of two base domains set at
 * construction. API calls use apiDomain, while webviweUrl and logOffUrl use webDomain. Both
 * domains default to "", so with the one-argument constructor webviweUrl returns "" and logOffUrl
 * returns just "/log-off".
 */
package com.calrevia.sdkbase;

class UrlDefineImpl implements UrlDefine {

    private String apiDomain = "";
    private String webDomain = "";

    UrlDefineImpl(String apiDomain) {
        this.apiDomain = apiDomain;
    }
    UrlDefineImpl(String apiDomain, String webDomain) {
        this.apiDomain = apiDomain;
        this.webDomain = webDomain;
    }

    @Override
    public String getOrderUrl() {
        return apiDomain + "/sdk/order-create";
    }

    @Override
    public String webviweUrl() {
        return webDomain;
    }

    @Override
    public String logOffUrl() {
        return webDomain + "/log-off";
    }

    @Override
    public String aggrementUrl() {
        // Built on the API domain with a fragment route, not on webDomain.
        return apiDomain + "/#/protocol?type=1";
    }

    @Override
    public String loginUrl() {
        return apiDomain + "/sdk/login";
    }

    @Override
    public String bindUrl() {
        return apiDomain + "/sdk/bind";
    }

    @Override
    public String switchUrl() {
        return apiDomain + "/sdk/switch";
    }

    @Override
    public String verifyPurchaseUrl() {
        return apiDomain + "/sdk/pay-check";
    }

    @Override
    public String userInfoUrl() {
        return apiDomain + "/sdk/user/info";
    }

    @Override
    public String guildInfoUrl() {
        return apiDomain + "/sdk/discord/guilds";
    }

    @Override
    public String unBindUrl() {
        // Returns "" whatever the domains are.
        return "";
    }
}
