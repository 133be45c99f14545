/*
 * Wraps one EditorInfo, never null, and classifies it once at construction into an EditorType that
 * the vendor email-editor tests compare against. The field tests split inputType into its class
 * and variation bits and read the variation only within the text or number class; the static
 * password test works the same way on a raw EditorInfo.
 */
package com.evvofen.android.internal.controller.keyboard;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.evvofen.android.internal.utils.InputMethodUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EditorInfo of the field being typed into, with the tests the keyboard makes on it.
 */
public class EditorInfoEx {

    public enum EditorType {
        REGULAR, HTC_EMAIL, LG_G2_EMAIL, LG_G3_EMAIL, SAMSUNG_EMAIL
    }

    /**
     * Stands for no field: an empty EditorInfo has inputType 0, so every inputType test on it is
     * false.
     */
    public static final EditorInfoEx EMPTY_INFO = new EditorInfoEx(new EditorInfo());

    private final EditorInfo iInfo;
    private final EditorType iEditorType;

    public EditorInfoEx(EditorInfo aInfo) {
        // A null info becomes an empty one so the getters and tests never dereference null.
        iInfo = (aInfo != null) ? aInfo : new EditorInfo();
        iEditorType = InputMethodUtils.getEditorType(iInfo);
    }

    public EditorInfo getInfo() {
        return iInfo;
    }

    public String getPackageName() {
        return iInfo.packageName;
    }

    /**
     * The installed package of the editor's app, or null when it can't be found.
     */
    public PackageInfo getPackageInfo() {
        // No package name, or no keyboard service to reach the package manager through, gives null
        // without a lookup.
        if (iInfo.packageName == null || !KeyboardController.isCreated()) {
            return null;
        }
        try {
            return KeyboardController.getInstance().getService().getPackageManager().getPackageInfo(iInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private int getVariation() {
        return iInfo.inputType & InputType.TYPE_MASK_VARIATION;
    }

    /**
     * Variation values only mean something inside their class: a number field with
     * NUMBER_VARIATION_PASSWORD (0x10) has the same variation bits as TEXT_VARIATION_URI, so
     * without this check it would pass isUrlField.
     */
    private boolean isTextClass() {
        return (iInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT;
    }

    public boolean isEmailField() {
        int variation = getVariation();
        // E.g. inputType 0x21 is text class 1 with variation 0x20, an email address, so this
        // returns true.
        return isTextClass() && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
    }

    public boolean isUrlField() {
        return isTextClass() && getVariation() == InputType.TYPE_TEXT_VARIATION_URI;
    }

    public boolean isInsideWebForm() {
        int variation = getVariation();
        return isTextClass() && (variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }

    public boolean isInsideSamsungEmailEditor() {
        return iEditorType == EditorType.SAMSUNG_EMAIL;
    }

    public boolean isInsideHTCEmailEditor() {
        return iEditorType == EditorType.HTC_EMAIL;
    }

    public boolean isInsideLGG2EmailEditor() {
        return iEditorType == EditorType.LG_G2_EMAIL;
    }

    public boolean isInsideLGG3EmailEditor() {
        return iEditorType == EditorType.LG_G3_EMAIL;
    }

    public boolean isInsideLGEmailEditor() {
        return isInsideLGG2EmailEditor() || isInsideLGG3EmailEditor();
    }

    /**
     * The editor's fields for a report; with aWithTexts its hint and label too.
     */
    public JSONObject getInfoAsJson(boolean aWithTexts) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", iInfo.packageName);
            json.put("inputType", iInfo.inputType);
            json.put("imeOptions", iInfo.imeOptions);
            json.put("fieldId", iInfo.fieldId);
            json.put("fieldName", iInfo.fieldName);
            json.put("editorType", iEditorType.name());
            if (aWithTexts) {
                // org.json removes a key put with null, so an absent hint or label leaves the key
                // out rather than storing null.
                json.put("hintText", iInfo.hintText == null ? null : iInfo.hintText.toString());
                json.put("label", iInfo.label == null ? null : iInfo.label.toString());
            }
        } catch (JSONException ignore) {
        }
        // A put that fails leaves the object with only the keys added before it.
        return json;
    }

    public static boolean checkIsPasswordField(EditorInfo aInfo) {
        if (aInfo == null) {
            return false;
        }
        // Text passwords come in three variations, plain, visible and web; a number field is a
        // password only with NUMBER_VARIATION_PASSWORD, and any other class gives false.
        int inputClass = aInfo.inputType & InputType.TYPE_MASK_CLASS;
        int variation = aInfo.inputType & InputType.TYPE_MASK_VARIATION;
        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        return inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }
}
