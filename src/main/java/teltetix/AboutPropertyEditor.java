/*
 * Supplies a fixed About string through a single static method.
 */
package teltetix;

/**
 * Gives the About text of the components.
 */
public class AboutPropertyEditor {
  public static String getAboutText() {
    return "teltetix components, with the ZenreZa engines.";
  }
}
