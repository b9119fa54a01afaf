// Stand-in for the GriefDefender API (com.griefdefender.api.claim.TrustType): a trust level.
// MANAGER implies BUILDER implies CONTAINER implies ACCESSOR; RESIDENT implies only itself.
package com.griefdefender.api.claim;

public final class TrustType {
    private final String name;
    private final int rank; // position in the MANAGER > BUILDER > CONTAINER > ACCESSOR chain, 0 if outside it

    TrustType(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    /** Whether holding this trust also grants {@code other}. */
    public boolean implies(TrustType other) {
        return this == other || (rank > 0 && other.rank > 0 && rank >= other.rank);
    }
}
