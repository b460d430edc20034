package app.preload.pool;

import b.b.G;

import java.util.List;

@SuppressWarnings("rawtypes")
public class ListResetter implements Pools.Resetter {

  /**
   * Any object is cast to List, so a non-List throws ClassCastException.
   */
  @Override
  public void reset(@G Object object) {
    reset((List) object);
  }

  /**
   * Clears a released list so the next borrower gets it empty.
   */
  public void reset(@G List list) {
    list.clear();
  }
}
