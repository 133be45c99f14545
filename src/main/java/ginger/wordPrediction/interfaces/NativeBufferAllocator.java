package ginger.wordPrediction.interfaces;

/**
 * Buffers in native memory, outside the Java heap.
 */
public class NativeBufferAllocator implements IBufferAllocator {
}
