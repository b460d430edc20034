package app.preload.pool;

import b.b.G;

/**
 * Pools created without their own resetter share this one; released objects are left unchanged.
 */
public class NoOpResetter implements Pools.Resetter<Object> {

  @Override
  public void reset(@G Object object) {
    // Do nothing.
  }
}
