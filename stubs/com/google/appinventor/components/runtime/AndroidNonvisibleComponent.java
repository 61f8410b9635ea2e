// Stand-in for App Inventor's runtime: a component that the screen does not show.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent {
  final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}
