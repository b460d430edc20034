package app.preload;

import android.view.View;

import b.b.G;
import b.b.H;

import c.a.a.g_2;
import c.a.a.h.a.q;
import c.a.a.h.a.u;
import c.a.a.h.b.f_2;

import java.util.Arrays;

/**
 * A preload size provider that records the size of a view once it is known and returns that size
 * for all subsequent requests.
 *
 * <p>Until a size has been recorded, requests return {@code null}.
 */
public class ViewSizeProvider<T> implements g_2.b_2<T>, q {
  /**
   * Set only while waiting for the first size; a(width, height) clears it once a size arrives.
   */
  public ViewSizeTarget target;
  public int[] size;

  public ViewSizeProvider() {
    // Do nothing.
  }

  public ViewSizeProvider(@G View view) {
    target = new ViewSizeTarget(view, this);
  }

  /**
   * Stores the size and drops the target, so any later setView call returns early.
   */
  @Override
  public void a(int width, int height) {
    size = new int[] {width, height};
    target = null;
  }

  /**
   * Sets this provider up to calculate and save the next reported size for the given view, unless
   * a size or a pending target is already present.
   */
  public void setView(@G View view) {
    if (size != null || target != null) {
      return;
    }

    target = new ViewSizeTarget(view, this);
  }

  /**
   * Returns a copy, so callers cannot change the stored size; returns null until a size arrives.
   */
  @H
  @Override
  public int[] a(@G T item, int adapterPosition, int lastItemPosition) {
    return size == null ? null : Arrays.copyOf(size, size.length);
  }

  private static final class ViewSizeTarget extends u<View, Object> {

    public ViewSizeTarget(@G View view, @G q providerCallback) {
      super(view);
      getSize(providerCallback);
    }

    @Override
    public void onResourceReady(@G Object resource, @H f_2<? super Object> transition) {
      // No-op.
    }
  }
}
