package com.evteza.libs.net;

/**
 * The kind of network the phone is on.
 */
public enum APN {
    UN_DETECT, NONE, WIFI, MOBILE
}
