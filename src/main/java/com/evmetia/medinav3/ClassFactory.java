package com.evmetia.medinav3;

/**
 * The app's class factory, with the default registrations of BaseClassFactory.
 */
public class ClassFactory extends BaseClassFactory {
}
