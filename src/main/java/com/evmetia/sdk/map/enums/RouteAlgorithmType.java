package com.evmetia.sdk.map.enums;

/**
 * How an inside route is computed.
 */
public enum RouteAlgorithmType {
    INTERSECTION
}
