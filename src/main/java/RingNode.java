/**
 * Doubly linked ring node: insertAfter splices after a linked node, remove unlinks neighbours,
 * subclasses implement spawn.
 */
public abstract class RingNode{
    public RingNode prev;
    public RingNode next;

    public final void insertAfter(RingNode node) {
        this.prev = node;
        this.next = node.next;
        node.next.prev = this;
        node.next = this;
    }

    public abstract RingNode spawn();

    public final void remove() {
        this.prev.next = this.next;
        this.next.prev = this.prev;
    }
}
