/*
 * A public class that holds no state and has only an empty public constructor.
 */
package teltetix;

/** LicenseChecker looks for the licence file beside this class's own .class file. */
public class TelteTixV8LicenseInstaller {
  public TelteTixV8LicenseInstaller() {
  }
}
