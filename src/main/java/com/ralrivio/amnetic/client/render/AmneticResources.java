package com.ralrivio.amnetic.client.render;

import java.util.ArrayList;
import java.util.List;

/** Releases of native and GPU state that run once, when the game shuts down. */
public final class AmneticResources {
    private static final List<Runnable> RELEASES = new ArrayList<>();

    private AmneticResources() {
    }

    public static synchronized void register(Runnable release) {
        RELEASES.add(release);
    }

    /** Runs every registered release in registration order, then forgets them. */
    public static synchronized void releaseAll() {
        List<Runnable> releases = List.copyOf(RELEASES);
        RELEASES.clear();
        for (Runnable release : releases) {
            release.run();
        }
    }
}
