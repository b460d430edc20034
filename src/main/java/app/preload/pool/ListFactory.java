/*
 * Creates a new, empty ArrayList on every call, used by createListPool when the pool has no list
 * to hand out.
 */
package app.preload.pool;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ListFactory implements Pools.Factory {

  @NonNull
  @Override
  public List create() {
    return new ArrayList();
  }
}
