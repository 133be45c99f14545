/*
 * Tells the generator which kind of field the text is typed into; Default stands for an ordinary
 * (Other) field.
 */
package ginger.wordPrediction.interfaces;

public class PredictionContext {
    public static final PredictionContext Default = new PredictionContext(FieldType.Other);

    private final FieldType fieldType;

    public PredictionContext(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public FieldType fieldType() {
        return this.fieldType;
    }
}
