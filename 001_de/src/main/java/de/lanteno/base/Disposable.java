package de.lanteno.base;

public interface Disposable {
  void dispose();

  /**
   * Helper for assign-dispose.
   * 
   * <p>
   * Usage:
   * 
   * <pre>
   * var = Disposable.disposeAndNull(var);
   * </pre>
   * 
   * </p>
   */
  public static <T extends Disposable> T disposeAndNull(T disposable) {
    if (disposable != null) {
      disposable.dispose();
    }
    // Always null, so the caller clears its variable in the same statement. Null input is ignored.
    return null;
  }
}
