package ginger.wordPrediction.interfaces;

import java.util.HashSet;
import java.util.List;

/**
 * The engine's entry point: set up once with the user's settings and contacts, then makes one
 * suggestion generator per language. The default of createSuggestionGenerator's last argument is
 * in IWordPredictionApplication$class.
 */
public interface IWordPredictionApplication {
    void initialize(ClientSettings clientSettings, List<WPContact> contacts, List userEmails);

    boolean wasInitialized();

    void changeContacts(List<WPContact> contacts);

    ISuggestionGeneratorFacade createSuggestionGenerator(String langPath, String personalVocabJson, HashSet emojis, IBufferAllocator bufferAllocator, String lang, boolean withEmojiSearch);
}
