package app.preload;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.Arrays;

/**
 * A preload size provider that records the size of a view once it is known and returns that size
 * for all subsequent requests.
 *
 * <p>Until a size has been recorded, requests return {@code null}.
 */
public class ViewSizeProvider<T> implements ListPreloader.PreloadSizeProvider<T>, SizeReadyCallback {
  /**
   * Set only while waiting for the first size; onSizeReady(width, height) clears it once a size arrives.
   */
  public ViewSizeTarget target;
  public int[] size;

  public ViewSizeProvider() {
    // Do nothing.
  }

  public ViewSizeProvider(@NonNull View view) {
    target = new ViewSizeTarget(view, this);
  }

  /**
   * Stores the size and drops the target, so any later setView call returns early.
   */
  @Override
  public void onSizeReady(int width, int height) {
    size = new int[] {width, height};
    target = null;
  }

  /**
   * Sets this provider up to calculate and save the next reported size for the given view, unless
   * a size or a pending target is already present.
   */
  public void setView(@NonNull View view) {
    if (size != null || target != null) {
      return;
    }

    target = new ViewSizeTarget(view, this);
  }

  /**
   * Returns a copy, so callers cannot change the stored size; returns null until a size arrives.
   */
  @Nullable
  @Override
  public int[] getPreloadSize(@NonNull T item, int adapterPosition, int lastItemPosition) {
    return size == null ? null : Arrays.copyOf(size, size.length);
  }

  private static final class ViewSizeTarget extends ViewTarget<View, Object> {

    public ViewSizeTarget(@NonNull View view, @NonNull SizeReadyCallback providerCallback) {
      super(view);
      getSize(providerCallback);
    }

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition<? super Object> transition) {
      // No-op.
    }
  }
}
