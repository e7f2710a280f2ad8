public final class Pool {
    public int refillSize;
    public RingNode node;

    /**
     * Builds a pool around the sentinel node: it starts as a one-node ring, then initialSize spawned
     * nodes are linked in.
     */
    public Pool(RingNode sentinel, int initialSize, int refillSize) {
        super();
        this.node = sentinel;
        sentinel.prev = this.node;
        sentinel.next = this.node;
        for(int i = 0; i < initialSize; ++i) {
            sentinel.spawn().insertAfter(this.node);
        }
        this.refillSize = refillSize;
    }

    public RingNode take() {
        // The ring is empty when only the sentinel is left. It then refills with refillSize spawned
        // nodes before handing one out.
        if(this.node.equals(this.node.next)) {
            for(int i = 0; i < this.refillSize; ++i) {
                this.node.spawn().insertAfter(this.node);
            }
        }
        RingNode taken = this.node.next;
        taken.remove();
        return taken;
    }

    public void give(RingNode node) {
        node.insertAfter(this.node);
    }
}
