/*
 * Stand-in for the third-party SDK start-up wrapper; there is no SDK to start here.
 */
package com.mivorio.dev794332.app951468;

public class SdkInitializer {

    public static void initialize() {
    }
}
