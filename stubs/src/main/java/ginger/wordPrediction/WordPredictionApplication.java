// Stands in for the word-prediction engine's entry point ginger.wordPrediction.WordPredictionApplication (outside code that can't be had), which WPSerivceLogicV2 loads by name.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.ClientSettings;
import ginger.wordPrediction.interfaces.IBufferAllocator;
import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;
import ginger.wordPrediction.interfaces.IWordPredictionApplication;
import ginger.wordPrediction.interfaces.WPContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Keeps what all languages share: the settings given at initialize, the contacts' names and the
 * user's own e-mail addresses. Pure Java: no native library, and the language models live on the
 * Java heap, so the buffer allocator is not used.
 */
public class WordPredictionApplication implements IWordPredictionApplication {

	/** The words of the contacts' names and organizations, and which follows which in a name. */
	static class Contacts {
		final HashMap<String, String> words = new HashMap<String, String>();
		final HashMap<String, HashSet<String>> next = new HashMap<String, HashSet<String>>();

		Contacts(List<WPContact> aContacts) {
			if (aContacts == null) {
				return;
			}
			for (WPContact contact : aContacts) {
				add(contact.name());
				add(contact.organization());
			}
		}

		private void add(String aName) {
			if (aName == null) {
				return;
			}
			String prev = null;
			for (String word : aName.trim().split("\\s+")) {
				if (word.isEmpty()) {
					continue;
				}
				String lower = word.toLowerCase(Locale.ROOT);
				words.put(lower, word);
				if (prev != null) {
					HashSet<String> nexts = next.get(prev);
					if (nexts == null) {
						nexts = new HashSet<String>();
						next.put(prev, nexts);
					}
					nexts.add(lower);
				}
				prev = lower;
			}
		}
	}

	private ClientSettings iClientSettings = new ClientSettings(false, false, false, false);
	private volatile Contacts iContacts = new Contacts(null);
	private volatile List<String> iUserEmails = new ArrayList<String>();
	private boolean iInitialized;

	@Override
	public void initialize(ClientSettings aClientSettings, List<WPContact> aContacts, List aUserEmails) {
		if (aClientSettings != null) {
			iClientSettings = aClientSettings;
		}
		iContacts = new Contacts(aContacts);
		List<String> emails = new ArrayList<String>();
		if (aUserEmails != null) {
			for (Object email : aUserEmails) {
				emails.add(String.valueOf(email));
			}
		}
		iUserEmails = emails;
		iInitialized = true;
	}

	@Override
	public boolean wasInitialized() {
		return iInitialized;
	}

	@Override
	public void changeContacts(List<WPContact> aContacts) {
		iContacts = new Contacts(aContacts);
	}

	Contacts contacts() {
		return iContacts;
	}

	List<String> userEmails() {
		return iUserEmails;
	}

	/**
	 * aWpAndEmoji false makes a generator for emoji search alone, which loads no word list. A
	 * missing or unreadable word list ends in the I/O exception itself (as the engine, written in a
	 * language without checked exceptions, does), which the caller tells apart.
	 */
	@Override
	public ISuggestionGeneratorFacade createSuggestionGenerator(String aLangPath, String aPersonalVocabJson, HashSet aEmojis,
			IBufferAllocator aBufferAllocator, String aLang, boolean aWpAndEmoji) {
		LanguageModel model = null;
		if (aWpAndEmoji) {
			try {
				model = LanguageModel.load(aLangPath);
			} catch (java.io.IOException e) {
				throw WordPredictionApplication.<RuntimeException>rethrow(e);
			}
		}
		ClientSettings settings = new ClientSettings(iClientSettings.autoReplace(), iClientSettings.autoSpacing(),
				iClientSettings.emojiPrediction(), iClientSettings.quickFix());
		return new SuggestionGenerator(this, model, PersonalVocabulary.fromJson(aPersonalVocabJson),
				aEmojis == null ? new HashSet() : aEmojis, aLang, aWpAndEmoji, settings);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable aThrowable) throws T {
		throw (T) aThrowable;
	}
}
