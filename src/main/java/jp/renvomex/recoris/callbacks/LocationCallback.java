/*
 * Receives each non-null location fix that LocationUtilities forwards while this listener is set.
 */
package jp.renvomex.recoris.callbacks;

import android.location.Location;

public interface LocationCallback {
   public void onUpdatedLocation(Location location);
}
