package org.draterio.pckeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.settings.WPSettings;
import com.evvofen.android.internal.wp.WPConnector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import start.AppStarter;

/** The keyboard service bound to a text field: keys tapped on its view become the field's text. */
@RunWith(RobolectricTestRunner.class)
public class LatinIMETest {

    private ImeHost host;

    @Before
    public void startKeyboard() throws Exception {
        host = ImeHost.start();
    }

    @After
    public void stopKeyboard() {
        host.close();
    }

    @Test
    public void typesIntoTheField() {
        host.type("Hello world.");
        assertEquals("Hello world.", host.field.getText().toString());
    }

    /** Shift is for one letter, twice is caps lock until shift again; two spaces end a sentence, and a sentence starts with a capital where the field asks. */
    @Test
    public void shiftAndCaps() {
        host.tapCode(Keyboard.KEYCODE_SHIFT);
        host.type("ab");
        host.tapCode(Keyboard.KEYCODE_SHIFT);
        host.tapCode(Keyboard.KEYCODE_SHIFT);
        host.type("cd");
        host.tapCode(Keyboard.KEYCODE_SHIFT);
        host.type("e");
        assertEquals("AbCDe", host.field.getText().toString());

        host.field.setText("");
        host.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        host.startInput();
        host.type("hi  there");
        assertEquals("Hi. There", host.field.getText().toString());
    }

    /** After the field is cleared and the input started again, only the sentence's first word gets a capital. */
    @Test
    public void capitalOnlyAtTheSentenceStartAfterTheInputRestarts() throws Exception {
        host.awaitWordPrediction();
        host.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        host.startInput();
        host.type("hi ");
        TestProcess.await("words on the bar", () -> !host.suggestions().isEmpty());
        host.field.setText("");
        host.type("she go home ");
        assertEquals("She go home ", host.field.getText().toString());
    }

    /** Delete takes back a letter of the word being typed, or the character before the cursor. */
    @Test
    public void deleteTakesBackTheLastCharacter() {
        host.type("help me");
        for (int i = 0; i < 4; i++) {
            host.tapCode(Keyboard.KEYCODE_DELETE);
        }
        host.type("lo");
        assertEquals("hello", host.field.getText().toString());
    }

    /** Enter performs the field's action where it has one, and starts a new line where it has none. */
    @Test
    public void enterPerformsTheEditorsAction() {
        final List<Integer> actions = new ArrayList<Integer>();
        host.field.setSingleLine(true);
        host.field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        host.field.setOnEditorActionListener((view, actionId, event) -> actions.add(actionId));
        host.startInput();
        host.type("cats\n");
        assertEquals("cats", host.field.getText().toString());
        assertEquals(1, actions.size());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, (int) actions.get(0));

        host.field.setText("");
        host.field.setOnEditorActionListener(null);
        host.field.setSingleLine(false);
        host.field.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
        host.startInput();
        host.type("a\nb");
        assertEquals("a\nb", host.field.getText().toString());
    }

    /** The bar suggests words for the one being typed; the word picked on it takes its place. */
    @Test
    public void pickedSuggestionIsCommitted() throws Exception {
        host.awaitWordPrediction();
        host.type("hell");
        TestProcess.await("'hello' on the bar", () -> host.suggestions().contains("hello"));
        host.pick("hello");
        assertEquals("hello ", host.field.getText().toString());
    }

    /** Two words swiped one after the other go into the field with a space between them. */
    @Test
    public void twoSwipesTypeTwoWords() throws Exception {
        host.awaitWordPrediction();
        host.swipe("nice");
        host.swipe("day");
        TestProcess.await("two words", () -> "nice day".equals(host.field.getText().toString()));
        host.screenshot();
    }

    /** A correction tapped on the bar goes into the sentence typed, and the keys typed after it follow. */
    @Test
    public void keysAfterACorrectionTappedOnTheBar() throws Exception {
        host.awaitWordPrediction();
        host.type("She go home. ");
        AppStarter.settle(3000); // the keyboard checks the text once the typing pauses
        ViewGroup corrections = (ViewGroup) host.service.getWindow().findViewById(R.id.viewCorrectionsParent);
        TestProcess.await("the correction of 'go'", () -> corrections.getChildCount() > 0);
        host.service.getWindow().findViewById(R.id.btnModesToggleImageView).performClick();
        corrections.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.type("Yes");
        assertEquals("She goes home. Yes", host.field.getText().toString());
    }

    /** Rephrase (command 15) on the sentence typed: the alternative picked in its window replaces the sentence. */
    @Test
    public void rephrasePickReplacesTheSentence() throws Exception {
        host.type("The house is very big.");
        LatinIME.getInstance().getLocalCommandHandler().onHandleCommand(15, null, null);
        assertEquals(TestProcess.pickRephrase(), host.field.getText().toString());
    }

    /** Spanish ticked on the languages screen is downloaded from the service; the space bar changes to it and the bar predicts in it. */
    @Test
    public void downloadedLanguagePredictsAfterTheSpaceBarSwitch() throws Exception {
        host.awaitWordPrediction();
        ActivityController<? extends Activity> languages = host.quickSetting("Languages");
        ImeHost.tickLanguage((PreferenceActivity) languages.get(), "Spanish");
        languages.pause().stop().destroy();
        List<String> downloads = host.awaitDownloads();
        assertEquals("es done", downloads.get(downloads.size() - 1));
        assertTrue(WPSettings.isLangDownloaded(host.service, "es"));
        host.dragSpaceBar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestProcess.await("Spanish word prediction", () -> "es".equals(WPConnector.getInstance().getLoadedLang()));
        host.type("graci");
        TestProcess.await("'gracia' on the bar", () -> host.suggestions().contains("gracia"));
    }

    /** A language the service has no dictionary for ends its download in the failure path, with nothing kept. */
    @Test
    public void languageWithoutADictionaryStopsItsDownload() throws Exception {
        ActivityController<? extends Activity> languages = host.quickSetting("Languages");
        ImeHost.tickLanguage((PreferenceActivity) languages.get(), "English (UK)");
        languages.pause().stop().destroy();
        List<String> downloads = host.awaitDownloads();
        assertEquals("en_GB stop", downloads.get(downloads.size() - 1));
        assertFalse(DictionaryDownloadManager.dictionaryExists(host.service, "en_GB"));
    }

    /** English (UK) ticked, reached by the space bar and typed in: its download fails, and the bar shown says so and offers the retry. */
    @Test
    public void failedDownloadIsShownOnTheBarShown() throws Exception {
        ActivityController<? extends Activity> languages = host.quickSetting("Languages");
        ImeHost.tickLanguage((PreferenceActivity) languages.get(), "English (UK)");
        languages.pause().stop().destroy();
        host.awaitDownloads();
        host.dragSpaceBar();
        host.type("hi");
        View bars = host.service.getWindow().findViewById(android.R.id.candidatesArea);
        TestProcess.await("the failure on the bar", () -> AppStarter.texts(bars).contains("Dictionary download failed. Tap to retry"));
    }

    /** English, whose word list comes with the app, predicts again after a switch to a language not downloaded and back. */
    @Test
    public void englishPredictsAgainAfterAnotherLanguage() throws Exception {
        host.awaitWordPrediction();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.service);
        prefs.edit().putString("selected_languages", "en,fr").putString("input_language", "fr").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        prefs.edit().putString("input_language", "en").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.awaitWordPrediction();
        host.type("hell");
        TestProcess.await("'hello' on the bar", () -> host.suggestions().contains("hello"));
    }
}
