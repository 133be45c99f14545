package ginger.wordPrediction.interfaces;

/**
 * The kind of editor field the text is typed into.
 */
public enum FieldType {
    Other,
    Email
}
