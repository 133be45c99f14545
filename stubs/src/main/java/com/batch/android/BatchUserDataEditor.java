// Stand-in for the Batch SDK's com.batch.android.BatchUserDataEditor (not served): gathers tag and attribute changes and applies them on save.
package com.batch.android;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * addTag and removeTag each drop the tag from the other set, so the later call wins when save
 * merges the changes into Batch.User; save then empties the queues, so the editor can be reused.
 */
public class BatchUserDataEditor {

	private final Map<String, Set<String>> iAddTags = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> iRemoveTags = new HashMap<String, Set<String>>();
	private final Map<String, Object> iAttributes = new HashMap<String, Object>();

	BatchUserDataEditor() {
	}

	public BatchUserDataEditor addTag(String aCollection, String aTag) {
		tags(iRemoveTags, aCollection).remove(aTag);
		tags(iAddTags, aCollection).add(aTag);
		return this;
	}

	public BatchUserDataEditor removeTag(String aCollection, String aTag) {
		tags(iAddTags, aCollection).remove(aTag);
		tags(iRemoveTags, aCollection).add(aTag);
		return this;
	}

	public BatchUserDataEditor setAttribute(String aKey, String aValue) {
		iAttributes.put(aKey, aValue);
		return this;
	}

	public BatchUserDataEditor setAttribute(String aKey, Boolean aValue) {
		iAttributes.put(aKey, aValue);
		return this;
	}

	public BatchUserDataEditor setAttribute(String aKey, Integer aValue) {
		iAttributes.put(aKey, aValue);
		return this;
	}

	public BatchUserDataEditor setAttribute(String aKey, Long aValue) {
		iAttributes.put(aKey, aValue);
		return this;
	}

	public BatchUserDataEditor setAttribute(String aKey, Double aValue) {
		iAttributes.put(aKey, aValue);
		return this;
	}

	public BatchUserDataEditor setAttribute(String aKey, Date aValue) {
		iAttributes.put(aKey, aValue);
		return this;
	}

	public void save() {
		Batch.User.apply(iAddTags, iRemoveTags, iAttributes);
		iAddTags.clear();
		iRemoveTags.clear();
		iAttributes.clear();
	}

	private static Set<String> tags(Map<String, Set<String>> aMap, String aCollection) {
		Set<String> tags = aMap.get(aCollection);
		if (tags == null) {
			tags = new HashSet<String>();
			aMap.put(aCollection, tags);
		}
		return tags;
	}
}
