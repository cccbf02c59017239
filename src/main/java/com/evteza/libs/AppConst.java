package com.evteza.libs;

public class AppConst {
    /**
     * API server addresses; requests go to the first. The vendor's server address is not in the
     * code, so this is a placeholder of its domain: a run or a test points it at its own server.
     */
    public static String[] SERVER_LIST_HTTPS = {"https://api.vendor.example/"};
}
