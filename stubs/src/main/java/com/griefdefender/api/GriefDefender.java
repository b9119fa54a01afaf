// Stand-in for the GriefDefender API (com.griefdefender.api.GriefDefender): the static entry point
// to the in-memory claim store, and the UUID that stands for "public" in trust lists.
package com.griefdefender.api;

import java.util.UUID;

public final class GriefDefender {
    public static final UUID PUBLIC_UUID = UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77");

    private static final Core CORE = new Core();

    private GriefDefender() {
    }

    public static Core getCore() {
        return CORE;
    }
}
