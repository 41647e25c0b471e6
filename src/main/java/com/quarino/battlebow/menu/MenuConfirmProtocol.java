package com.quarino.battlebow.menu;

import java.util.Map;

/**
 * Receives the answer of a dialog. The map holds Integers under "kConfirmEventIndex" (the dialog
 * id given to createScene), "kConfirmEventAnswer" (the tag of the button pressed) and
 * "kConfirmEventTag".
 */
public interface MenuConfirmProtocol {
	void onConfirm(Map info);
}
