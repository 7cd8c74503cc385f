package com.pelmerel.robocarpoli;

/**
 * Implemented by components whose contents can be refreshed.
 */
public interface Refreshable {
  /**
   * Called to refresh the contents.
   */
  void refresh();
}
