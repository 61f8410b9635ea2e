// Stand-in for App Inventor's runtime: a block option whose value the app sees.
package com.google.appinventor.components.common;

public interface OptionList<T> {
  T toUnderlyingValue();
}
