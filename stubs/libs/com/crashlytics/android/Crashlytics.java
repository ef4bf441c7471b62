package com.crashlytics.android;

/**
 * Plain stand-in for Crashlytics (the library is not served and its reporting service can't be
 * reached): the kit that App hands to Fabric.with. It reports nothing.
 */
public class Crashlytics {
}
