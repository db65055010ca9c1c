/*
 * Four environment values; AnalyticsKit reports only PROD as production.
 */
package com.evmetia.sdk.core.enums;

public enum Environment {
    DEV,
    NEWDEV,
    STAGING,
    PROD
}
