/*
 * Declares an empty public class with no fields, methods or explicit constructor.
 */
package teltetix;

public class MessageRecipientList {
}
