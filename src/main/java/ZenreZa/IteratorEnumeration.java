/*
 * Wraps a java.util.Iterator so callers advance first and then read. The element reached is kept
 * in a field, so repeated reads return it without moving on.
 */
package ZenreZa;

import java.util.Iterator;

/* Adapts an Iterator to the ElementCursor interface: moveNext() advances
 * the iterator and current() returns the element it reached.
 */
class IteratorEnumeration implements ElementCursor
{
    private Iterator iterator = null;
    private Object current = null;

    IteratorEnumeration(final Iterator iterator)
    {
        this.iterator = iterator;
    }

    @Override
    public boolean moveNext()
    {
        if (!iterator.hasNext())
        {
            return false;
        }
        else
        {
            current = iterator.next();
            return true;
        }
    }

    @Override
    public Object current()
    {
        // Null before the first successful moveNext, and still the last element after moveNext has
        // returned false.
        return current;
    }

}
