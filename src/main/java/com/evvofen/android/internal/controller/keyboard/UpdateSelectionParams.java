/*
 * Holds the last selection and composing-region values stored by
 * KeyboardController.onUpdateSelection, after its editor correction. Every field stays -1 until
 * the first update. The setters are protected, so only classes in this package and subclasses
 * write the values, while other readers use the getters.
 */
package com.evvofen.android.internal.controller.keyboard;

public class UpdateSelectionParams {
    private int oldSelStart = -1;
    private int oldSelEnd = -1;
    private int newSelStart = -1;
    private int newSelEnd = -1;

    private int candidatesStart = -1;
    private int candidatesEnd = -1;

    /**
     * Treats the start of the new selection as the caret position.
     */
    public int getCursorPos() {
        return newSelStart;
    }

    public int getOldSelStart() {
        return oldSelStart;
    }

    protected void setOldSelStart(int oldSelStart) {
        this.oldSelStart = oldSelStart;
    }

    public int getNewSelStart() {
        return newSelStart;
    }

    protected void setNewSelStart(int newSelStart) {
        this.newSelStart = newSelStart;
    }

    public int getNewSelEnd() {
        return newSelEnd;
    }

    protected void setNewSelEnd(int newSelEnd) {
        this.newSelEnd = newSelEnd;
    }

    public int getCandidatesEnd() {
        return candidatesEnd;
    }

    protected void setCandidatesEnd(int candidatesEnd) {
        this.candidatesEnd = candidatesEnd;
    }

    public int getCandidatesStart() {
        return candidatesStart;
    }

    protected void setCandidatesStart(int candidatesStart) {
        this.candidatesStart = candidatesStart;
    }

    public int getOldSelEnd() {
        return oldSelEnd;
    }

    protected void setOldSelEnd(int oldSelEnd) {
        this.oldSelEnd = oldSelEnd;
    }

    protected void setParams(int oldSelStart, int oldSelEnd,
                          int newSelStart, int newSelEnd,
                          int candidatesStart, int candidatesEnd) {
        this.oldSelStart = oldSelStart;
        this.oldSelEnd = oldSelEnd;
        this.newSelStart = newSelStart;
        this.newSelEnd = newSelEnd;
        this.candidatesStart = candidatesStart;
        this.candidatesEnd = candidatesEnd;
    }

    /**
     * True only for a non-empty selection with a known start; for example, 3..7 is a selection,
     * while 5..5 is a plain caret.
     */
    public boolean isSelectingText() {
        return newSelStart > -1 && newSelStart < newSelEnd;
    }

    /**
     * The platform passes -1 as candidatesStart when there is no composing region, and -1 is also
     * the initial value here.
     */
    public boolean isComposingText() {
        return candidatesStart != -1;
    }
}
