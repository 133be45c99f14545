/*
 * Unchecked exception that keeps a message and a cause; its static method asks
 * PersonalVocabularySerializationException$.MODULE$ for a second-argument default.
 */
package ginger.wordPrediction.interfaces;

public class PersonalVocabularySerializationException extends RuntimeException {
    public static Throwable $lessinit$greater$default$2() {
        return PersonalVocabularySerializationException$.MODULE$.$lessinit$greater$default$2();
    }

    public PersonalVocabularySerializationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
