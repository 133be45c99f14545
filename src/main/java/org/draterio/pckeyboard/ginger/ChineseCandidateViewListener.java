package org.draterio.pckeyboard.ginger;

/**
 * What the Chinese candidate bar tells the keyboard: a candidate picked, the candidate matrix
 * opened or closed, its scroll state changed, or the switch back to the English keyboard.
 */
public interface ChineseCandidateViewListener {

	void onCandidateSelected(String aCandidate);

	void onExtendedCandidateOpened();

	void onExtendedCandidateClosed();

	void canScrollStateChanged();

	void onSwitchToEN();
}
