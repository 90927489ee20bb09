/*
 * Holds four int tables of fixed-width records, 4, 10, 6 or 3 slots wide, each with its own count.
 * The fields are package-visible, and each reset method rebuilds one table.
 */
package unnamed;

public final class IndexPool {
    int[] quadSlots;
    int[] tenSlots;
    int[] sixSlots;
    int[] tripleSlots;
    int quadCount = 0;
    int tenCount = 0;
    int sixCount = 0;
    int tripleCount = 0;

    /**
     * Allocates n records of this width, sets every slot to -1 and zeroes the count; n = 5 gives
     * 20 slots. The other reset methods follow the same pattern.
     */
    public final void resetQuads(int n) {
        this.quadCount = 0;
        this.quadSlots = new int[n * 4];
        for (int i = 0; i < this.quadSlots.length; i++) {
            this.quadSlots[i] = -1;
        }
    }

    public final void resetTens(int n) {
        this.tenCount = 0;
        this.tenSlots = new int[n * 10];
        for (int i = 0; i < this.tenSlots.length; i++) {
            this.tenSlots[i] = -1;
        }
    }

    public final void resetSixes(int n) {
        this.sixCount = 0;
        this.sixSlots = new int[n * 6];
        for (int i = 0; i < this.sixSlots.length; i++) {
            this.sixSlots[i] = -1;
        }
    }

    public final void resetTriples(int n) {
        this.tripleCount = 0;
        this.tripleSlots = new int[n * 3];
        for (int i = 0; i < this.tripleSlots.length; i++) {
            this.tripleSlots[i] = -1;
        }
    }
}
