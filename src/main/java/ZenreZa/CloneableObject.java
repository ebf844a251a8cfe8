package ZenreZa;

/**
 * Base of the value classes that can be cloned with super.clone().
 */
public class CloneableObject implements Cloneable {
}
