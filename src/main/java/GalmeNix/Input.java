/*
 * Turns the raw key and game-action flags kept in Canv into logical actions, and offers helpers to
 * read, wait on and clear those flags. It also implements multi-tap text entry: each call edits a
 * string by one key press, with keyTimer and newChar carried between calls to decide whether a
 * press cycles the last character or appends a new one.
 */
package GalmeNix;

import javax.microedition.lcdui.Canvas;

public class Input {

	Canv lCan;
	Serv lSer;

	/**
	 * Action ids passed to isActActivated; each is matched to a D-pad game action and a numeric
	 * keypad key.
	 */
	static final int ACT_LEFT = 1;
	static final int ACT_RIGHT = 2;
	static final int ACT_UP = 3;
	static final int ACT_DOWN = 4;
	static final int ACT_FIRE = 5;
	static final int ACT_JUMP= 6;
	static final int ACT_QUIT = 8;

	static final int SOFTKEY_LEFT = -6;
	static final int SOFTKEY_RIGHT = -7;

	Input(Canv in_LCan) {
		System.out.println("Init Input....");
		lCan = in_LCan;
	}

	/**
	 * Only the branch for the requested act is checked, and any other act returns false. With
	 * press_and_release true, a hit clears both the game-action flag and the keypad flag, so the
	 * press is consumed and later calls return false until a new keyPressed. With false, the held
	 * state is reported on every call. For example, ACT_LEFT with KEY_NUM4 down returns true and
	 * clears keyStatePos[52].
	 */
	public boolean isActActivated(int act, boolean press_and_release) {
		// DPAD or T9 Keypad
		// LEFT
		if (act == ACT_LEFT
				&& ((lCan.gameState[Canvas.LEFT]) || keyStateGet(Canvas.KEY_NUM4))) {
			if (press_and_release) {
				resetGameAction(Canvas.LEFT);
				keyStateSet(Canvas.KEY_NUM4, false);
			}
			return true;
		}
		// RIGHT
		if (act == ACT_RIGHT
				&& ((lCan.gameState[Canvas.RIGHT]) || keyStateGet(Canvas.KEY_NUM6))) {
			if (press_and_release) {
				resetGameAction(Canvas.RIGHT);
				keyStateSet(Canvas.KEY_NUM6, false);
			}
			return true;
		}
		// UP
		if (act == ACT_UP
				&& ((lCan.gameState[Canvas.UP]) || keyStateGet(Canvas.KEY_NUM2))) {
			if (press_and_release) {
				resetGameAction(Canvas.UP);
				keyStateSet(Canvas.KEY_NUM2, false);
			}
			return true;
		}
		// DOWN
		if (act == ACT_DOWN
				&& ((lCan.gameState[Canvas.DOWN]) || keyStateGet(Canvas.KEY_NUM8))) {
			if (press_and_release) {
				resetGameAction(Canvas.DOWN);
				keyStateSet(Canvas.KEY_NUM8, false);
			}
			return true;
		}
		// FIRE
		if (act == ACT_FIRE
				&& ((lCan.gameState[Canvas.FIRE]) || keyStateGet(Canvas.KEY_NUM5) || (keyStateGet(-21) && Serv.useT720))) {
			if (press_and_release) {
				resetGameAction(Canvas.FIRE);
				keyStateSet(Canvas.KEY_NUM5, false);
				keyStateSet(-21, false);
			}
			return true;
		}
		// JUMP
		if (act == ACT_JUMP
				&& ((lCan.gameState[Canvas.GAME_A]) || keyStateGet(Canvas.KEY_NUM7) || (keyStateGet(-20) && Serv.useT720))) {
			if (press_and_release) {
				resetGameAction(Canvas.GAME_A);
				keyStateSet(Canvas.KEY_NUM7, false);
				keyStateSet(-20, false);
			}
			return true;
		}
		// QUIT
		if (act == ACT_QUIT) {
			if (keyStateGet(-12) && !Serv.useT720) {
				if (press_and_release) {
					keyStateSet(-12, false);
				}
				return true;
			}
		}

		return false;
	}

	public void keyStateSet(int keyCode, boolean isPressed) {
		// Codes above 0 go to keyStatePos. Zero and negative codes go to keyStateNeg at the
		// negated index, so 0 shares slot 0 with nothing else.
		if (keyCode > 0)
			lCan.keyStatePos[keyCode] = isPressed;
		else
			lCan.keyStateNeg[-keyCode] = isPressed;
	}

	public boolean keyStateGet(int keyCode) {
		if (keyCode > 0) {
			return lCan.keyStatePos[keyCode];
		} else
			return lCan.keyStateNeg[-keyCode];
	}

	public void resetGameAction(int game_action) {
		lCan.gameState[game_action] = false;
	}

	public void resetAllKeys() {
		int i;

		for (i = 0; i < lCan.gameState.length; i++) {
			lCan.gameState[i] = false;
		}
		for (i = 0; i < lCan.keyStatePos.length; i++) {
			lCan.keyStatePos[i] = false;
		}
		for (i = 0; i < lCan.keyStateNeg.length; i++) {
			lCan.keyStateNeg[i] = false;
		}
	}

	/**
	 * Spins without sleeping until a flag set by keyPressed appears. With nkey 0 it scans every
	 * code from -299 to 299, and the last set flag wins, so the highest pressed code is returned.
	 * Code 0 can never be returned, because pressed stays 0 and the loop goes on.
	 */
	public int readKey(int nkey) {
		int pressed = 0;

		while (pressed == 0) {
			if (nkey == 0) {
				for (int i = -lCan.keyStateNeg.length + 1; i < lCan.keyStatePos.length; i++) {
					if (keyStateGet(i)) {
						pressed = i;
					}
				}
			} else {
				if (keyStateGet(nkey)) {
					pressed = nkey;
				}
			}
		}
		return pressed;
	}

	/**
	 * Positive codes are scanned first, so the lowest pressed positive code wins. Returns 0 both
	 * when no key is set and when only slot 0 is set.
	 */
	public int anyKeyPressed() {

		for (int i = 0; i < lCan.keyStatePos.length; i++) {
			if (lCan.keyStatePos[i]) {
				return i;
			}
		}
		for (int i = 0; i < lCan.keyStateNeg.length; i++) {
			if (lCan.keyStateNeg[i]) {
				return -i;
			}
		}
		return 0;
	}

	/**
	 * Busy-waits until the given key's flag is cleared by keyReleased.
	 */
	public void delayKey(int nKey) {
		while (keyStateGet(nKey)) {
			System.out.println("");
		}
	}

	/**
	 * Waits on each code in turn, returning only after every key has been seen released.
	 */
	public void delayKeys() {
		for (int i = -lCan.keyStateNeg.length + 1; i < lCan.keyStatePos.length; i++) {
			while (keyStateGet(i))
				;
		}
	}

	/**
	 * keyTimer counts calls since the last digit press. newChar is the digit being cycled, and -1
	 * means the next press starts a new character.
	 */
	int keyTimer = 0;
	int newChar = 60;
	int MaxChar = 20;

	/**
	 * Meant to be called repeatedly with the current text, and returns the new text. Only the
	 * first pressed key in the order 0-9 then star is handled per call, and its flag is cleared so
	 * one press gives one step. A repeat of the same digit replaces the last character with the
	 * next one in that key's cycle; another digit appends. For example, "AB" with key 2 repeated
	 * gives "AC", while key 3 gives "ABD".
	 */
	public String checkInputKey(String inChar) {
		String inCharStr = "", lastChar = "";
		int keyValue = 10;
		lCan.resetKeyFlag = false;
		int len = inChar.length();
		if (len > 0) {
			inCharStr = inChar.substring(0, len - 1);
			lastChar = inChar.substring(len - 1, len);
		}

		// Each call lowers keyTimer, stopping at -10. After keyValue (10) calls with no digit
		// press it hits exactly 0 and newChar becomes -1, ending the cycle so the next press
		// appends.
		if (keyTimer > -10) {
			keyTimer--;
			if (keyTimer == 0)
				newChar = -1;
		}
		// Teclado DEFAULT
		// 0
		if (keyStateGet(Canvas.KEY_NUM0)) {
			keyStateSet(Canvas.KEY_NUM0, false);
			keyTimer = keyValue;
			if (newChar != 0) {
				newChar = 0;
				// A new key keeps the old last character by adding it back before appending.
				inCharStr += lastChar;
				return inCharStr + " ";
			} else {
				if (lastChar.compareTo(" ") == 0)
					return inCharStr + "0";
				else
					return inCharStr + " ";
			}
		}
		// 1
		if (keyStateGet(Canvas.KEY_NUM1)) {
			keyStateSet(Canvas.KEY_NUM1, false);
			keyTimer = keyValue;
			if (newChar != 1) {
				newChar = 1;
				inCharStr += lastChar;
				return inCharStr + ".";
			} else {
				// Key 1 cycles ".", "1", space, then back to ".".
				if (lastChar.compareTo(".") == 0)
					return inCharStr + "1";
				else if (lastChar.compareTo("1") == 0)
					return inCharStr + " ";
				else
					return inCharStr + ".";
			}
		}
		// 2
		if (keyStateGet(Canvas.KEY_NUM2)) {
			keyStateSet(Canvas.KEY_NUM2, false);
			keyTimer = keyValue;
			if (newChar != 2) {
				newChar = 2;
				inCharStr += lastChar;
				return inCharStr + "A";
			} else {
				// Key 2 cycles A, B, C, 2, the accented C, then back to A. Key 6 adds a fifth step
				// the same way.
				if (lastChar.compareTo("A") == 0)
					return inCharStr + "B";
				else if (lastChar.compareTo("B") == 0)
					return inCharStr + "C";
				else if (lastChar.compareTo("C") == 0)
					return inCharStr + "2";
				else if (lastChar.compareTo("2") == 0)
					return inCharStr + "\u00c7";
				else
					return inCharStr + "A";
			}
		}
		// 3
		if (keyStateGet(Canvas.KEY_NUM3)) {
			keyStateSet(Canvas.KEY_NUM3, false);
			keyTimer = keyValue;
			if (newChar != 3) {
				newChar = 3;
				inCharStr += lastChar;
				return inCharStr + "D";
			} else {
				if (lastChar.compareTo("D") == 0)
					return inCharStr + "E";
				else if (lastChar.compareTo("E") == 0)
					return inCharStr + "F";
				else if (lastChar.compareTo("F") == 0)
					return inCharStr + "3";
				else
					return inCharStr + "D";
			}
		}
		// 4
		if (keyStateGet(Canvas.KEY_NUM4)) {
			keyStateSet(Canvas.KEY_NUM4, false);
			keyTimer = keyValue;
			if (newChar != 4) {
				newChar = 4;
				inCharStr += lastChar;
				return inCharStr + "G";
			} else {
				if (lastChar.compareTo("G") == 0)
					return inCharStr + "H";
				else if (lastChar.compareTo("H") == 0)
					return inCharStr + "I";
				else if (lastChar.compareTo("I") == 0)
					return inCharStr + "4";
				else
					return inCharStr + "G";
			}
		}
		// 5
		if (keyStateGet(Canvas.KEY_NUM5)) {
			keyStateSet(Canvas.KEY_NUM5, false);
			keyTimer = keyValue;
			if (newChar != 5) {
				newChar = 5;
				inCharStr += lastChar;
				return inCharStr + "J";
			} else {
				if (lastChar.compareTo("J") == 0)
					return inCharStr + "K";
				else if (lastChar.compareTo("K") == 0)
					return inCharStr + "L";
				else if (lastChar.compareTo("L") == 0)
					return inCharStr + "5";
				else
					return inCharStr + "J";
			}
		}
		// 6
		if (keyStateGet(Canvas.KEY_NUM6)) {
			keyStateSet(Canvas.KEY_NUM6, false);
			keyTimer = keyValue;
			if (newChar != 6) {
				newChar = 6;
				inCharStr += lastChar;
				return inCharStr + "M";
			} else {
				if (lastChar.compareTo("M") == 0)
					return inCharStr + "N";
				else if (lastChar.compareTo("N") == 0)
					return inCharStr + "O";
				else if (lastChar.compareTo("O") == 0)
					return inCharStr + "6";
				else if (lastChar.compareTo("6") == 0)
					return inCharStr + "\u00d1";
				else
					return inCharStr + "M";
			}
		}
		// 7
		if (keyStateGet(Canvas.KEY_NUM7)) {
			keyStateSet(Canvas.KEY_NUM7, false);
			keyTimer = keyValue;
			if (newChar != 7) {
				newChar = 7;
				inCharStr += lastChar;
				return inCharStr + "P";
			} else {
				// Keys 7 and 9 have four letters before their digit.
				if (lastChar.compareTo("P") == 0)
					return inCharStr + "Q";
				else if (lastChar.compareTo("Q") == 0)
					return inCharStr + "R";
				else if (lastChar.compareTo("R") == 0)
					return inCharStr + "S";
				else if (lastChar.compareTo("S") == 0)
					return inCharStr + "7";
				else
					return inCharStr + "P";
			}
		}
		// 8
		if (keyStateGet(Canvas.KEY_NUM8)) {
			keyStateSet(Canvas.KEY_NUM8, false);
			keyTimer = keyValue;
			if (newChar != 8) {
				newChar = 8;
				inCharStr += lastChar;
				return inCharStr + "T";
			} else {
				if (lastChar.compareTo("T") == 0)
					return inCharStr + "U";
				else if (lastChar.compareTo("U") == 0)
					return inCharStr + "V";
				else if (lastChar.compareTo("V") == 0)
					return inCharStr + "8";
				else
					return inCharStr + "T";
			}
		}
		// 9
		if (keyStateGet(Canvas.KEY_NUM9)) {
			keyStateSet(Canvas.KEY_NUM9, false);
			keyTimer = keyValue;
			if (newChar != 9) {
				newChar = 9;
				inCharStr += lastChar;
				return inCharStr + "W";
			} else {
				if (lastChar.compareTo("W") == 0)
					return inCharStr + "X";
				else if (lastChar.compareTo("X") == 0)
					return inCharStr + "Y";
				else if (lastChar.compareTo("Y") == 0)
					return inCharStr + "Z";
				else if (lastChar.compareTo("Z") == 0)
					return inCharStr + "9";
				else
					return inCharStr + "W";
			}
		}
		// CLEAR
		if (keyStateGet(Canvas.KEY_STAR)) {
			keyStateSet(Canvas.KEY_STAR, false);
			// Deleting resets newChar, so the next digit appends instead of cycling the character
			// now at the end.
			newChar = -1;
			// With one character or an empty string the result is "".
			if (len > 1) {
				return inChar.substring(0, len - 1);
			} else
				return "";
		}
		// No handled key leaves the text unchanged.
		return inChar;
	}
}
