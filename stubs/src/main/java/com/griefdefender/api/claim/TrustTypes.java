// Stand-in for the GriefDefender API (com.griefdefender.api.claim.TrustTypes): the trust type constants.
package com.griefdefender.api.claim;

import java.util.List;

public final class TrustTypes {
    public static final TrustType ACCESSOR = new TrustType("ACCESSOR", 1);
    public static final TrustType CONTAINER = new TrustType("CONTAINER", 2);
    public static final TrustType BUILDER = new TrustType("BUILDER", 3);
    public static final TrustType MANAGER = new TrustType("MANAGER", 4);
    public static final TrustType RESIDENT = new TrustType("RESIDENT", 0);

    private static final List<TrustType> ALL = List.of(ACCESSOR, CONTAINER, BUILDER, MANAGER, RESIDENT);

    private TrustTypes() {
    }

    /** The type with that name (any case), or null. */
    public static TrustType byName(String name) {
        for (TrustType type : ALL) {
            if (type.getName().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}
