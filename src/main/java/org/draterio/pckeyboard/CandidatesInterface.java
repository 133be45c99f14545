package org.draterio.pckeyboard;

import java.util.List;

public interface CandidatesInterface {

    // Used to send a list of suggestions to the candidates view.
    void setSuggestions(List<CharSequence> suggestions, boolean completions,
            boolean typedWordValid, boolean haveMinimalSuggestion);
    void clear();
    void setService(LatinIME listener);
    List<CharSequence> getSuggestions();
    boolean isShowingAddToDictionaryHint();
    void showAddToDictionaryHint(CharSequence word);
    boolean dismissAddToDictionaryHint();

}
