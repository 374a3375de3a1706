package app.stream.grid;

/**
 * Marks a StreamingThread that reports to the active player; without one the thread only polls.
 */
public class StreamListener {
}
