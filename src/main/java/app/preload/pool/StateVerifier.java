/*
 * Tracks whether a pooled object has been released, so its code can throw when used after release.
 * create picks the implementation from the DEBUG constant, which is false, so it returns the
 * flag-based verifier.
 */
package app.preload.pool;

import androidx.annotation.NonNull;

public abstract class StateVerifier {
  public static final boolean DEBUG = false;

  @NonNull
  public static StateVerifier create() {
    if (DEBUG) {
      return new DebugStateVerifier();
    } else {
      return new ReleasableStateVerifier();
    }
  }

  public abstract void setReleased(boolean
      isReleased);

  public abstract void throwIfReleased();

  public StateVerifier() {}

  private static class DebugStateVerifier extends StateVerifier {
    /**
     * Holds an exception created at release time, so throwIfReleased can attach it as the cause
     * and show where the release happened.
     */
    public volatile RuntimeException released;

    @Override
    public void setReleased(boolean isReleased) {
      if (isReleased) {
        this.released = new RuntimeException("Released");
      } else {
        this.released = null;
      }
    }

    @Override
    public void throwIfReleased() {
      if (released != null) {
        throw new IllegalStateException("Already released", released);
      }
    }
  }

  private static class ReleasableStateVerifier extends StateVerifier {
    /**
     * volatile so that a release on one thread is seen by a check on another.
     */
    public volatile boolean isReleased;

    @Override
    public void setReleased(boolean isReleased) {
      this.isReleased = isReleased;
    }

    @Override
    public void throwIfReleased() {
      if (isReleased) {
        throw new IllegalStateException("Already released");
      }
    }
  }
}
