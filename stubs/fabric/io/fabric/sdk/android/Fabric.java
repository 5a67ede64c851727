/*
 * Stand-in for Fabric (Crashlytics), which no package registry here serves. It keeps the one member that
 * MainApplication calls, so the app starts as it does with the real SDK; it collects and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Unlike the real SDK, whose with takes kits and returns a Fabric, this one takes only a Context
 * and returns nothing.
 */
public class Fabric {
   private Fabric() {
   }

   /**
    * The real SDK starts crash reporting here; the stand-in has nothing to start.
    */
   public static void with(Context context) {
   }
}
