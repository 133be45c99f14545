package ginger.wordPrediction.interfaces;

/**
 * Companion of PersonalVocabularySerializationException: holds the default of its cause argument.
 */
public final class PersonalVocabularySerializationException$ {
    public static final PersonalVocabularySerializationException$ MODULE$ = new PersonalVocabularySerializationException$();

    private PersonalVocabularySerializationException$() {
    }

    public Throwable $lessinit$greater$default$2() {
        return null;
    }
}
