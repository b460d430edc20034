package app.preload.pool;

import b.b.G;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the empty ArrayList a list pool hands out when its backing pool yields null.
 */
@SuppressWarnings("rawtypes")
public class ListFactory implements Pools.Factory {

  @G
  @Override
  public List create() {
    return new ArrayList();
  }
}
