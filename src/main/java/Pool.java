public final class Pool {
    public int count;
    public RingNode node;

    /**
     * Builds a pool around the sentinel node: it starts as a one-node ring, then count2 spawned
     * nodes are linked in. count3 is the refill size.
     */
    public Pool(RingNode node2, int count2, int count3) {
        super();
        this.node = node2;
        node2.prev = this.node;
        node2.next = this.node;
        for(int i = 0; i < count2; ++i) {
            node2.spawn().insertAfter(this.node);
        }
        this.count = count3;
    }

    public RingNode take() {
        // The ring is empty when only the sentinel is left. It then refills with count spawned
        // nodes before handing one out.
        if(this.node.equals(this.node.next)) {
            for(int i = 0; i < this.count; ++i) {
                this.node.spawn().insertAfter(this.node);
            }
        }
        RingNode node2 = this.node.next;
        node2.remove();
        return node2;
    }

    public void give(RingNode node2) {
        node2.insertAfter(this.node);
    }
}
