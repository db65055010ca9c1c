package com.evmetia.medinav3;

/**
 * The default helper, used when the application hands none to App.
 */
public class AppHelper extends BaseAppHelper {
}
