/*
 * Converts grammar-check server replies into Correction objects that point at ranges of the
 * original text. resultFromJSON builds one Correction per entry of "LightGingerTheUserTextResult",
 * with its mistakes and suggestions. rephraseResultFromJSON builds a single Correction covering
 * the whole text, with each returned sentence as a suggestion. addCorrections appends further
 * corrections and shifts their indexes, and sizeOf totals a byte count from each Correction's
 * sizeOf.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.Correction;
import com.evvofen.android.internal.lib.ws.response.objects.Mistake;
import com.evvofen.android.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GingerTheTextResult extends Response {

    // ////////////////////////////////////////////////////////////////////////
    // constants
    // ////////////////////////////////////////////////////////////////////////
    public static final int LrnCatId_AcceptSpace = 40;

    // ////////////////////////////////////////////////////////////////////////
    // Serialized members...
    // ////////////////////////////////////////////////////////////////////////
    public Correction[] corrections = new Correction[0];
    public int numOfCorrections;
    public boolean hasSynonym;

    // ////////////////////////////////////////////////////////////////////////
    // methods...
    // ////////////////////////////////////////////////////////////////////////
    public static GingerTheTextResult resultFromJSON(String aJsonString, String aOrigText) throws JSONException, ServerException {
        GingerTheTextResult retVal = new GingerTheTextResult();
        JSONObject jo = new JSONObject(aJsonString);
        // Server error replies throw before any field is parsed.
        ServerException.checkForException(jo);

        JSONArray arrCorrections;

        arrCorrections = jo.getJSONArray("LightGingerTheUserTextResult");
        retVal.corrections = new Correction[arrCorrections.length()];
        for (int i = 0; i < arrCorrections.length(); i++) {
            // Each array element must be a JSON object. Any other kind of element makes this cast
            // throw ClassCastException.
            JSONObject jsonCorrection = (JSONObject) arrCorrections.get(i);
            Correction c = new Correction();
            retVal.corrections[i] = c;

            // "Confidence" and "Type" are required and throw JSONException when absent. The other
            // keys are optional and otherwise keep Correction's defaults.
            c.confidence = (jsonCorrection.getInt("Confidence"));

            if (jsonCorrection.has("ShouldReplace")) {
                c.shouldReplace = (jsonCorrection.getBoolean("ShouldReplace"));
            }

            c.type = (jsonCorrection.getInt("Type"));

            if (jsonCorrection.has("From")) {
                c.mistakeTextFromIndex = jsonCorrection.getInt("From");
            }
            if (jsonCorrection.has("To")) {
                c.mistakeTextToIndex = jsonCorrection.getInt("To");
            }
            c.mistakeText = aOrigText.substring(c.mistakeTextFromIndex, c.mistakeTextToIndex + 1);

            // Without a "Mistakes" key, or with an empty array, the correction can be added.
            // Otherwise it starts false and becomes true if any mistake sets CanAddToDict true.
            // Example: two mistakes with false and true give true. A mistake without the key
            // leaves the value unchanged.
            c.canAddToDict = true;
            if (jsonCorrection.has("Mistakes")) {
                JSONArray arrMistakes = jsonCorrection.getJSONArray("Mistakes");
                c.mistakes = new Mistake[arrMistakes.length()];
                c.canAddToDict = (0 == arrMistakes.length());
                for (int j = 0; j < arrMistakes.length(); j++) {
                    JSONObject jsonMistake = (JSONObject) arrMistakes.get(j);
                    c.mistakes[j] = new Mistake();

                    if (jsonMistake.has("CanAddToDict")) {
                        c.mistakes[j].canAddToDict = (jsonMistake.getBoolean("CanAddToDict"));
                        // if any of the mistakes inside allows adding to
                        // dictionary
                        c.canAddToDict |= c.mistakes[j].canAddToDict;
                    }
                    
                    if (jsonMistake.has("From")) {
                        c.mistakes[j].from = (jsonMistake.getInt("From"));
                    }
                    if (jsonMistake.has("To")) {
                        c.mistakes[j].to = (jsonMistake.getInt("To"));
                    }
                }
            }

            if (jsonCorrection.has("Suggestions")) {
                // Every suggestion is kept in server order. The LrnCatId value is only stored, not
                // used for filtering, and a missing LrnCatId or Text throws JSONException.
                ArrayList<SuggestionInfo> releventSuggestions = new ArrayList<SuggestionInfo>();
                JSONArray arrSuggestions = jsonCorrection.getJSONArray("Suggestions");
                for (int j = 0; j < arrSuggestions.length(); j++) {
                    JSONObject jsonSuggestion = (JSONObject) arrSuggestions.get(j);
                    int learningCategoryId = jsonSuggestion.getInt("LrnCatId");

                    SuggestionInfo s = new SuggestionInfo();
                    s.text = jsonSuggestion.getString("Text");
                    s.learningCategoryId = learningCategoryId;
                    
                    releventSuggestions.add(s);
                }
                // toArray fills this array because its size equals the list size. Without a
                // "Suggestions" key the field keeps Correction's default.
                c.suggestions = new SuggestionInfo[releventSuggestions.size()];
                releventSuggestions.toArray(c.suggestions);
            }
        }
        return retVal;
    }

    public static GingerTheTextResult rephraseResultFromJSON(String aJsonString, String aOrigText) throws JSONException, ServerException {
        GingerTheTextResult retVal = new GingerTheTextResult();
        JSONObject jo = new JSONObject(aJsonString);
        ServerException.checkForException(jo);

        // The one correction spans the whole text. For "Hello", From is 0 and To is 4, so
        // mistakeText is "Hello". An empty text gives To = -1 and mistakeText "".
        retVal.corrections = new Correction[1];
        Correction c = new Correction();
        retVal.corrections[0] = c;

        // Confidence and type are not set here and keep Correction's defaults.
        c.shouldReplace = false;
        c.mistakeTextFromIndex = 0;
        c.mistakeTextToIndex = (aOrigText.length() - 1);
        c.mistakeText = aOrigText.substring(c.mistakeTextFromIndex, c.mistakeTextToIndex + 1);

        if (jo.has("Sentences")) {
            JSONArray arrSuggestions = jo.getJSONArray("Sentences");
            // A reply without "Sentences" leaves the suggestions at Correction's default. Each
            // suggestion gets only its text, and its learningCategoryId keeps SuggestionInfo's
            // default.
            c.suggestions = new SuggestionInfo[arrSuggestions.length()];
            for (int j = 0; j < arrSuggestions.length(); j++) {
                JSONObject jsonSuggestion = (JSONObject) arrSuggestions.get(j);
                c.suggestions[j] = new SuggestionInfo();
                c.suggestions[j].text = jsonSuggestion.getString("Sentence");
            }
        }

        return retVal;
    }

    public int sizeOf() {
        // Adds 4 for the count, then 4 plus c.sizeOf() for each correction. Example: two
        // corrections whose sizeOf is 20 each give 4 + 24 + 24 = 52.
        int retVal = 4; // numOfCorrections
        for (Correction c : corrections) {
            retVal += 4; // to show if should add Correction
            retVal += c.sizeOf();
        }

        return retVal;
    }

    /**
     * Appends after the existing corrections and shifts the new corrections' indexes in place,
     * which changes the caller's objects. Example: offset 10 turns 2..4 into 12..14. Only the
     * correction's own indexes move; its mistakes' from/to values and its mistakeText stay as
     * parsed.
     */
    public void addCorrections(Correction[] newCorrections, int offset) {
        Correction[] new_array = new Correction[corrections.length + newCorrections.length];
        System.arraycopy(corrections, 0, new_array, 0, corrections.length);

        for (Correction correction : newCorrections) {
            correction.mistakeTextFromIndex += offset;
            correction.mistakeTextToIndex += offset;
        }

        System.arraycopy(newCorrections, 0, new_array, corrections.length, newCorrections.length);
        corrections = new_array;
    }
}
