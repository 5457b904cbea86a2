package unnamed;

/**
 * Levels of the push log, lowest first: PushLog writes a line whose level is at least the one set.
 */
public enum LogLevel {
    V, I, E, NONE
}
