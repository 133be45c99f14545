/*
 * Empty abstract base class with no members; OLD_LayoutGamePanel extends it.
 */
package org.anddev.andengine.ui.activity;

public abstract class OLD_BaseGamePanel {
}
