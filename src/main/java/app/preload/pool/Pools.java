/*
 * Builds object pools on top of androidx Pool. acquire takes from the backing pool and falls back
 * to a Factory when it is empty, and release runs a Resetter before handing the object back.
 * Objects that implement Poolable also have their StateVerifier marked acquired or released on
 * each pass. The createPool overloads differ only in backing pool and resetter, and the list
 * variants pair a synchronized pool with ListFactory and ListResetter.
 */
package app.preload.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;
import androidx.core.util.Pools.SynchronizedPool;

import java.util.List;

public final class Pools {
  public static final String TAG = "FactoryPools";
  public static final int DEFAULT_POOL_SIZE = 20;
  public static final Resetter<Object> NOOP_RESETTER = new NoOpResetter();

  /** Factory interface for creating new instances. */
  public interface Factory<T> {
    T create();
  }

  /** Interface for cleaning up an instance before returning it to the pool. */
  public interface Resetter<T> {
    void reset(@NonNull T object);
  }

  /**
   * Interface for defining any object that can be pooled using {@link #createPool(Pool,
   * Pools.Factory)}.
   */
  public interface Poolable {
    @NonNull
    StateVerifier getStateVerifier();
  }

  // Public API.
  @NonNull
  public static <T> Pool<List<T>> createListPool(int size) {
    // Lists from this pool are cleared on release, and the synchronized backing pool lets several
    // threads share it.
    return createPool(new SynchronizedPool<>(size), new ListFactory(), new ListResetter());
  }

  @NonNull
  public static <T extends Poolable> Pool<T> createPool(int size, @NonNull Factory<T> factory) {
    // SimplePool has no locking, so a pool from this overload suits use on a single thread.
    Pool<T> pool = new SimplePool<>(size);
    return createPool(pool, factory);
  }

  @NonNull
  public static <T extends Poolable> Pool<T> createPool(@NonNull Pool<T> pool, @NonNull Factory<T> factory) {
    return createPool(pool, factory, Pools.<T>getNoOpResetter());
  }

  @NonNull
  public static <T> Pool<T> createPool(
      @NonNull Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
    return new PoolImpl<>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static <T> Resetter<T> getNoOpResetter() {
    // One shared instance serves every type; the unchecked cast holds because its reset never
    // reads the argument.
    return (Resetter<T>) NOOP_RESETTER;
  }

  /** Implementation. */
  private static final class PoolImpl<T> implements Pool<T> {
    public final Pool<T> pool;
    public final Factory<T> factory;
    public final Resetter<T> resetter;

    public PoolImpl(@NonNull Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      T result = pool.acquire();
      if (result == null) {
        // An empty backing pool means a new object, so acquire returns null only if the factory
        // does.
        result = factory.create();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Created new " + result.getClass());
        }
      }

      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setReleased(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setReleased(true /*isReleased*/);
      }
      // Reset runs before the object goes back, so the next acquire gets a cleared instance. The
      // backing pool's release returns false when it is full, and the object is then not kept.
      resetter.reset(instance);
      return pool.release(instance);
    }
  }


  @NonNull
  public static <T> Pool<List<T>> createDefaultListPool() {
    // Same as createListPool with DEFAULT_POOL_SIZE, so at most 20 idle lists are kept.
    return createListPool(DEFAULT_POOL_SIZE);
  }

  @NonNull
  public static <T extends Poolable> Pool<T> createSynchronizedPool(int size, @NonNull Factory<T> factory) {
    // Same as createPool(int, Factory), but the backing pool is SynchronizedPool instead of SimplePool.
    Pool<T> pool = new SynchronizedPool<>(size);
    return createPool(pool, factory);
  }

}
