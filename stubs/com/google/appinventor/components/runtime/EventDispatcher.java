// Stand-in for App Inventor's runtime: hands a component's events to its screen.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
  private EventDispatcher() {
  }

  /**
   * Every event reaches the screen here; App Inventor delivers only events that have a registered
   * handler.
   */
  public static void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    component.form.dispatchEvent(component, eventName, args);
  }
}
