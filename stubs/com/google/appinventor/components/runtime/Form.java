// Stand-in for App Inventor's runtime: the app's screen. It receives the events of its components;
// a screen subclass handles them, as its blocks would.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {
  @Override
  public Form $form() {
    return this;
  }

  @Override
  public Activity $context() {
    return this;
  }

  /** Handles one event of a component; this screen has no blocks for it. */
  public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
  }
}
