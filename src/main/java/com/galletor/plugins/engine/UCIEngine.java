package com.galletor.plugins.engine;

/**
 * A chess engine that speaks UCI: lines go in with writeLineToEngine and come out with
 * readLineFromEngine.
 */
public interface UCIEngine {

    /** Receives the errors of an engine that can't be started or talked to. */
    interface Report {
        void reportError(String msg);
    }

    /** Starts the engine. */
    void initialize();

    void writeLineToEngine(String data);

    /**
     * Returns the engine's next output line, "" when none came within maxWaitMillis, and null once
     * the engine has ended.
     */
    String readLineFromEngine(int maxWaitMillis);

    /** Drops the options set on the engine so far. */
    void clearOptions();
}
