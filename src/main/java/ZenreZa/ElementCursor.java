/*
 * A two-method walk: current() gives the element that moveNext() last stepped to.
 */
package ZenreZa;

/** A cursor over elements: moveNext() steps to the next one, current() returns it. */
interface ElementCursor
{
    boolean moveNext();

    Object current();
}
