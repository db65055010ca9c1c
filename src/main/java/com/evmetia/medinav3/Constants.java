package com.evmetia.medinav3;

/**
 * The app's constants, as BaseConstants holds them.
 */
public class Constants extends BaseConstants {
}
