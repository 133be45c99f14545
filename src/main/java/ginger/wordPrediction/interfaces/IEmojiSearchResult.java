/*
 * The emojis an emoji search found, as searchEmojis returns them.
 */
package ginger.wordPrediction.interfaces;

import java.util.List;

public interface IEmojiSearchResult {
    List<String> emojis();
}
