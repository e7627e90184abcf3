/*
 * JavaFX controller factory: each controller class FXMLLoader asks for is created through the
 * owning application's injector, so controllers receive injected dependencies.
 */
package de.lanteno.swing2;

import javafx.util.Callback;

class InjectingControllerFactory
  implements Callback<Class<?>, Object> {

  final BaseSwingApplication owner;

  InjectingControllerFactory(BaseSwingApplication app) {
    owner = app;
  }

  public Object createController(Class<?> type) {
    return owner.injector.getInstance(type);
  }

  @Override
  public Object call(Class<?> t) {
    return createController(t);
  }
}
