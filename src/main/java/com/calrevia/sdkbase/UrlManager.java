/*
 * Maps an environment code to a UrlDefineImpl built from fixed API and web domains. Each known
 * code pairs a region with a stage such as pre or prd. Some codes get only an API domain, so their
 * web addresses come out with no domain. Unknown codes are logged and get an instance whose
 * domains are empty.
 */
package com.calrevia.sdkbase;

import com.calrevia.sdkbase.util.JoyLogger;

class UrlManager {
    private static final String DOMAIN_READY = "https://auth-ready.sdk.example";

    private static final String DOMAIN_HMT_PRE = "https://api-hmt-pre.sdk.example";
    private static final String WEB_DOMAIN_READY = "https://web-ready.sdk.example";
    private static final String WEB_DOMAIN_HMT = "https://web-hmt.sdk.example";

    private static final String DOMAIN_KR_PRD = "https://api-kr.sdk.example";
    private static final String WEB_DOMAIN_KR = "https://web-kr.sdk.example";
    private static final String DOMAIN_KR_PRE = "https://api-kr-pre.sdk.example";

    private static final String DOMAIN_NA_PRD = "https://api-na.sdk.example";
    private static final String WEB_DOMAIN_NA = "https://web-na.sdk.example";
    private static final String DOMAIN_NA_PRE = "https://api-na-pre.sdk.example";


    private static final String DOMAIN_CN_PRE = "https://api-cn-pre.sdk.example";
    private static final String DOMAIN_CN_PRD = "https://api-cn.sdk.example";

    private static final String DOMAIN_HMT_PRD = "https://api-hmt.sdk.example";

    private static final String DOMAIN_JP_PRD = "https://api-jp.sdk.example";
    private static final String WEB_DOMAIN_JP = "https://web-jp.sdk.example";
    private static final String DOMAIN_JP_PRE = "https://api-jp-pre.sdk.example";

    private static final String DOMAIN_SEA_PRD = "https://api-sea.sdk-global.example";
    private static final String WEB_DOMAIN_SEA = "https://web-sea.sdk-global.example";

    // the server stand-in of stubs/ on this machine
    private static final String DOMAIN_LOCAL = "http://localhost:8787";


    /**
     * env must not be null, because a switch on a String throws NullPointerException for null. The
     * default branch therefore handles only non-null codes that match no case, such as "" when the
     * manifest has no Calrevia.Env entry.
     */
    static UrlDefine getUrlDefine(String env) {

        UrlDefineImpl result;
        switch (env) {
            case "ready":
                result = new UrlDefineImpl(DOMAIN_READY, WEB_DOMAIN_READY);
                break;
            case "hmt-pre":
                // hmt-pre and hmt-prd share one web domain but use different API domains.
                result = new UrlDefineImpl(DOMAIN_HMT_PRE, WEB_DOMAIN_HMT);
                break;
            case "hmt-prd":
                result = new UrlDefineImpl(DOMAIN_HMT_PRD, WEB_DOMAIN_HMT);
                break;
            case "kr-pre":
                // kr-pre, jp-pre, na-pre, cn-pre and cn-prd pass only an API domain, so for them
                // webviweUrl returns "" and logOffUrl returns "/log-off".
                result = new UrlDefineImpl(DOMAIN_KR_PRE);
                break;
            case "kr-prd":
                result = new UrlDefineImpl(DOMAIN_KR_PRD, WEB_DOMAIN_KR);
                break;
            case "jp-pre":
                result = new UrlDefineImpl(DOMAIN_JP_PRE);
                break;
            case "na-pre":
                result = new UrlDefineImpl(DOMAIN_NA_PRE);
                break;
            case "na-prd":
                result = new UrlDefineImpl(DOMAIN_NA_PRD, WEB_DOMAIN_NA);
                break;
            case "jp-prd":
                result = new UrlDefineImpl(DOMAIN_JP_PRD, WEB_DOMAIN_JP);
                break;
            case "cn-pre":
                result = new UrlDefineImpl(DOMAIN_CN_PRE);
                break;
            case "cn-prd":
                result = new UrlDefineImpl(DOMAIN_CN_PRD);
                break;
            case "sea-prd":
                result = new UrlDefineImpl(DOMAIN_SEA_PRD, WEB_DOMAIN_SEA);
                break;
            case "local":
                // Points both the API and the web addresses at the same local server.
                result = new UrlDefineImpl(DOMAIN_LOCAL, DOMAIN_LOCAL);
                break;
            default:
                JoyLogger.e(UrlManager.class, "env is null or not define:" + env);
                // With an empty API domain each address is its bare path; for example, loginUrl
                // returns "/sdk/login".
                result = new UrlDefineImpl("");
        }

        return result;
    }
}
