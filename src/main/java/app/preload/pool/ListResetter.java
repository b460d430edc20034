/*
 * Empties lists before they go back into a list pool.
 */
package app.preload.pool;

import androidx.annotation.NonNull;

import java.util.List;

@SuppressWarnings("rawtypes")
public class ListResetter implements Pools.Resetter {

  @Override
  public void reset(@NonNull Object object) {
    // A non-List argument throws ClassCastException at this cast.
    reset((List) object);
  }

  public void reset(@NonNull List list) {
    list.clear();
  }
}
