/*
 * Stand-in for the Crashlytics kit, which no registry here serves: a kit that reports nothing.
 */
package com.crashlytics.android;

/**
 * Empty here; the real Crashlytics is a Fabric kit that reports crashes.
 */
public class Crashlytics {
}
