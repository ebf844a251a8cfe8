/*
 * A single callback that takes a percentage; the implementer decides how to show it.
 */
package ZenreZa;

/**
 * Receives the progress, in percent, of a TransferState operation.
 */
public interface ProgressListener {

  void fireProgress(int percent);
}
