/**
 * Doubly linked node: insertAfter splices it after another node with a non-null next; unlink
 * bridges its neighbours but keeps its own links.
 */
public abstract class LinkNode {

    public LinkNode prev;
    public LinkNode next;

    public final void insertAfter(LinkNode other) {
        this.prev = other;
        this.next = other.next;
        other.next.prev = this;
        other.next = this;
    }

    public final void unlink() {
        this.prev.next = this.next;
        this.next.prev = this.prev;
    }

    public abstract LinkNode createNode();
}
