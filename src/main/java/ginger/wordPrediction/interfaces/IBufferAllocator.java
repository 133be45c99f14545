package ginger.wordPrediction.interfaces;

/**
 * Where the generators get the buffers they load their language models into.
 */
public interface IBufferAllocator {
}
