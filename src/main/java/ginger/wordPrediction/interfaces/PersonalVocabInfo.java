/*
 * Immutable record of four entry counts for a personal vocabulary. Each count is fixed once by the
 * constructor and read back through an accessor of the same name. The class does not check how the
 * counts relate to each other, and it does not check whether any count is negative.
 */
package ginger.wordPrediction.interfaces;

public class PersonalVocabInfo {
    private final int amountOfEntries;
    private final int amountOfEffectiveEntries;
    private final int amountOfEntriesWithFrequencyUnderThreshold;
    private final int amountOfExpiredEntries;

    /**
     * Arguments are stored as given, in the order they are declared.
     */
    public PersonalVocabInfo(int amountOfEntries, int amountOfEffectiveEntries, int amountOfEntriesWithFrequencyUnderThreshold, int amountOfExpiredEntries) {
        this.amountOfEntries = amountOfEntries;
        this.amountOfEffectiveEntries = amountOfEffectiveEntries;
        this.amountOfEntriesWithFrequencyUnderThreshold = amountOfEntriesWithFrequencyUnderThreshold;
        this.amountOfExpiredEntries = amountOfExpiredEntries;
    }

    public int amountOfEffectiveEntries() {
        return this.amountOfEffectiveEntries;
    }

    public int amountOfEntries() {
        return this.amountOfEntries;
    }

    public int amountOfEntriesWithFrequencyUnderThreshold() {
        return this.amountOfEntriesWithFrequencyUnderThreshold;
    }

    public int amountOfExpiredEntries() {
        return this.amountOfExpiredEntries;
    }
}
