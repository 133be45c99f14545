/*
 * Holds a detached copy of a keyboard key's layout, code, label and icon settings, taken from a
 * Keyboard.Key or built from a single key code and icon. The copy can be written back onto any key
 * with setPropsToKey. It also keeps a normal and an optional disabled icon, so setEnableState can
 * switch the visible icon without losing the original.
 */
package org.draterio.pckeyboard.ginger;

import android.graphics.drawable.Drawable;

import org.draterio.pckeyboard.Keyboard;

public class KeyProps {
    /**
     * Assigned by reference from the key or wrapped as a one-element array, so a key and its props
     * share the same codes array after either copy direction.
     */
    public int[] 			codes;
    public Drawable icon;
    public Drawable iconPreview;
    public CharSequence	label = null;
    public int width;
    public float realWidth;
    public int height;
    public int	gap;
    public float realGap;
    public int		x;
    public float realX;
    public int		y;
    public boolean	modifier;
    public boolean	on;
    public boolean	locked;
    public boolean	sticky;
    public boolean	repeatable;
    
    /**
     * Captured once in each constructor from the initial icon and restored by
     * setEnableState(true).
     */
    private  Drawable iconNormalState;
    /**
     * Stays null until setDisabledImage is called, and while null, disabling leaves the icon
     * unchanged.
     */
    private  Drawable iconDisabledState;
    public boolean keepIconSize;
    public boolean showPreviewForKey;
    public  int popupResId = 0;
    private boolean isSimpleUppercase;
    private boolean isDistinctUppercase;
    
    public KeyProps(int keycode, Drawable icon) {
        this.codes = new int[] { keycode };
        this.icon = icon;
        this.iconPreview = icon;
        this.iconNormalState = icon;
    }
    
    public KeyProps(int keycode, Drawable icon, Drawable iconPreview ) {
        this.codes = new int[] { keycode };
        this.icon = icon;
        this.iconPreview = iconPreview;
        this.iconNormalState = icon;
    }
    
    /**
     * Besides copying every public field, seeds iconNormalState from the key's current icon so a
     * later enable restores it.
     */
    public KeyProps(Keyboard.Key key){
    	this.codes= key.codes;
    	this.icon = key.icon;
    	this.iconPreview = key.iconPreview;
    	this.popupResId = key.popupResId;
    	this.label = key.label;
    	this.iconNormalState = this.icon;
    	
    	this.keepIconSize = key.keepIconSize;
    	this.showPreviewForKey = key.showPreviewForKey;
    	this.width = key.width;
    	this.realWidth = key.realWidth;
    	this.height = key.height;
    	this.gap = key.gap;
    	this.realGap = key.realGap;
    	this.x = key.x;
    	this.realX = key.realX;
    	this.y = key.y;
    	this.modifier = key.modifier;
    	this.on = key.on;
    	this.locked = key.locked;
    	this.sticky = key.sticky;
    	this.repeatable = key.repeatable;
    	this.isSimpleUppercase = key.isSimpleUppercase;
    	this.isDistinctUppercase = key.isDistinctUppercase;
    }
    
    /**
     * Writes every copied field back, so a key changed elsewhere is fully reset to this snapshot;
     * the normal and disabled icons are not written.
     */
    public void setPropsToKey(Keyboard.Key key){
    	key.codes= this.codes;
    	key.icon = this.icon;
    	key.iconPreview = this.iconPreview;
    	key.label = this.label;
    
        key.keepIconSize = this.keepIconSize;
    	key.showPreviewForKey = this.showPreviewForKey;
    	key.popupResId = this.popupResId;
    	key.width = this.width;
    	key.realWidth = this.realWidth;
    	key.height = this.height;
    	key.gap = this.gap;
    	key.realGap = this.realGap;
    	key.x = this.x;
    	key.realX = this.realX;
    	key.y = this.y;
    	key.modifier = this.modifier;
    	key.on = this.on;
    	key.locked = this.locked;
    	key.sticky = this.sticky;
    	key.repeatable = this.repeatable;
    	key.isSimpleUppercase = this.isSimpleUppercase;
    	key.isDistinctUppercase = this.isDistinctUppercase;
    }
    
    public void setDisabledImage(Drawable drawable){
    	this.iconDisabledState = drawable;
    }
    
    /**
     * Only replaces icon when the matching drawable exists; for example, enabling with a null
     * normal icon, or disabling before setDisabledImage, keeps whatever icon is current.
     */
    public void setEnableState(boolean aEnable){

    	if ((aEnable) && (this.iconNormalState != null)){
    		this.icon = this.iconNormalState;
    	} else if ((aEnable == false)&& (this.iconDisabledState != null)){
    		this.icon = this.iconDisabledState;
    	}
    }
}
