/*
 * Empty abstract subclass of OLD_BaseGamePanel that adds no members.
 */
package org.anddev.andengine.ui.activity;

public abstract class OLD_LayoutGamePanel  extends OLD_BaseGamePanel {
}
