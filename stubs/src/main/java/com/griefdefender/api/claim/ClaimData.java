// Stand-in for the GriefDefender API (com.griefdefender.api.claim.ClaimData): a claim's settings;
// here only whether it inherits its parent's trusts (true by default).
package com.griefdefender.api.claim;

public final class ClaimData {
    private volatile boolean inheritParent = true;

    public boolean doesInheritParent() {
        return inheritParent;
    }
}
