package unnamed;

/**
 * A step that ConsensusOperation resolves against a target.
 */
public abstract class Node {
    public abstract Node asNode();

    public abstract Object resolve(Object target);
}
