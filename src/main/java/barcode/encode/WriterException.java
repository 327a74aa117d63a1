/*
 * A checked exception in the barcode encoding package that can carry an optional message.
 */
package barcode.encode;

public final class WriterException extends Exception {

  public WriterException() {}

  public WriterException(String message) {
    super(message);
  }
}
