// Stand-in for App Inventor's runtime: the list type that blocks pass.
package com.google.appinventor.components.runtime.util;

public final class YailList {
  private final Object[] items;

  public YailList(Object... items) {
    this.items = items.clone();
  }

  public Object[] toArray() {
    return items.clone();
  }
}
