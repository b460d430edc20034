package app.preload.pool;

import android.util.Log;

import b.b.G;
import b.i.o.h;

import java.util.List;

/**
 * Wraps a backing pool: when it yields null, a factory builds a new object, and released objects
 * go through a resetter first.
 */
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
    void reset(@G T object);
  }

  /**
   * Interface for defining any object that can be pooled using {@link #createPool(h.a_2,
   * Pools.Factory)}.
   */
  public interface Poolable {
    @G
    StateVerifier getStateVerifier();
  }

  // Public API.
  @G
  public static <T> h.a_2<List<T>> createListPool(int size) {
    // List pools use ListResetter, so each list is cleared before it goes back to the pool.
    return createPool(new h.c_2<>(size), new ListFactory(), new ListResetter());
  }

  @G
  public static <T extends Poolable> h.a_2<T> createPool(int size, @G Factory<T> factory) {
    h.a_2<T> pool = new h.b_2<>(size);
    return createPool(pool, factory);
  }

  @G
  public static <T extends Poolable> h.a_2<T> createPool(@G h.a_2<T> pool, @G Factory<T> factory) {
    return createPool(pool, factory, Pools.<T>getNoOpResetter());
  }

  @G
  public static <T> h.a_2<T> createPool(
      @G h.a_2<T> pool, @G Factory<T> factory, @G Resetter<T> resetter) {
    return new PoolImpl<>(pool, factory, resetter);
  }

  /**
   * One shared instance serves every element type; the unchecked cast is harmless because reset
   * ignores its argument.
   */
  @SuppressWarnings("unchecked")
  @G
  public static <T> Resetter<T> getNoOpResetter() {
    return (Resetter<T>) NOOP_RESETTER;
  }

  /** Implementation. */
  private static final class PoolImpl<T> implements h.a_2<T> {
    public final h.a_2<T> pool;
    public final Factory<T> factory;
    public final Resetter<T> resetter;

    public PoolImpl(@G h.a_2<T> pool, @G Factory<T> factory, @G Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T a() {
      // When the backing pool yields null, a new instance is built, so this never hands out null
      // unless the factory returns it.
      T result = pool.a();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Created new " + result.getClass());
        }
      }

      // Marked unreleased before it is handed out, so its own throwIfReleased checks pass while it
      // is borrowed.
      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setReleased(false /*isReleased*/);
      }
      return result;
    }

    /**
     * Marks the object released and resets it before storing it, so it is always stored clean; the
     * result is whatever the backing pool returns.
     */
    @Override
    public boolean a(@G T instance) {
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setReleased(true /*isReleased*/);
      }
      resetter.reset(instance);
      return pool.a(instance);
    }
  }


  @G
  public static <T> h.a_2<List<T>> createDefaultListPool() {
    return createListPool(DEFAULT_POOL_SIZE);
  }

  @G
  public static <T extends Poolable> h.a_2<T> createSynchronizedPool(int size, @G Factory<T> factory) {
    // Same as createPool(int, Factory), but the backing pool is h.c_2 instead of h.b_2.
    h.a_2<T> pool = new h.c_2<>(size);
    return createPool(pool, factory);
  }

}
