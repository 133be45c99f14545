package ginger.wordPrediction.interfaces;

/**
 * Completion: the suggestions complete the word being typed. Prediction: they are the next word.
 */
public enum PredictionMode {
    Completion,
    Prediction
}
