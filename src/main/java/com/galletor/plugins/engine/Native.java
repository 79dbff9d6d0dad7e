package com.galletor.plugins.engine;

import java.util.HashMap;
import java.util.Map;

public class Native {
    /** Engine program names; "default" is the one started, and the page may name another. */
    public static Map<String, String> engines = new HashMap<>();

    static {
        engines.put("default", "stockfish");
    }

    /** The number of processors the runtime reports. */
    public static int getCPUs() {
        return Runtime.getRuntime().availableProcessors();
    }
}
