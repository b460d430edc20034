/*
 * Leaves pooled objects as they are on release; Pools shares one instance as NOOP_RESETTER.
 */
package app.preload.pool;

import androidx.annotation.NonNull;

public class NoOpResetter implements Pools.Resetter<Object> {

  @Override
  public void reset(@NonNull Object object) {
    // Do nothing.
  }
}
