package unnamed;

/**
 * Input handling for GameCanvas. Basically a wrapper.
 */
public final class KeyInput{
	public GameCanvas canvas;

	public KeyInput(GameCanvas canvas){
		System.out.println("Init Input....");
		this.canvas = canvas;
	}

	/**
	 * Returns true if an action key is being actively used.
	 * @param keyCode logical key id (1-6 or 8)
	 * @param reset clears the key state when true
	 */
	public final boolean consumeKey(int keyCode, boolean reset){
		if(keyCode == 1 && (canvas.actionDown[GameCanvas.LEFT] || getKeyState('4'))){
			if(reset){
				clearAction(GameCanvas.LEFT);
				setKeyState('4', false);
			}
			return true;
		}
		if(keyCode == 2 && (canvas.actionDown[GameCanvas.RIGHT] || getKeyState('6'))){
			if(reset){
				clearAction(GameCanvas.RIGHT);
				setKeyState('6', false);
			}
			return true;
		}
		if(keyCode == 3 && (canvas.actionDown[GameCanvas.UP] || getKeyState('2'))){
			if(reset){
				clearAction(GameCanvas.UP);
				setKeyState('2', false);
			}
			return true;
		}
		if(keyCode == 4 && (canvas.actionDown[GameCanvas.DOWN] || getKeyState('8'))){
			if(reset){
				clearAction(GameCanvas.DOWN);
				setKeyState('8', false);
			}
			return true;
		}
		if(keyCode == 5 && (canvas.actionDown[GameCanvas.FIRE] || getKeyState('5') || (getKeyState(-21) && DeviceConfig.altSoftKeys))){
			if(reset){
				clearAction(GameCanvas.FIRE);
				setKeyState('5', false);
				setKeyState(-21, false);
			}
			return true;
		}
		if(keyCode == 6 && (canvas.actionDown[GameCanvas.GAME_A] || getKeyState('7') || (getKeyState(-20) && DeviceConfig.altSoftKeys))){
			if(reset){
				clearAction(GameCanvas.GAME_A);
				setKeyState('7', false);
				setKeyState(-20, false);
			}
			return true;
		}
		if(keyCode == 8 && getKeyState(-12) && !DeviceConfig.altSoftKeys){
			if(reset){
				setKeyState(-12, false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets a state of a key.
	 * @param key
	 * @param b
	 */
	public final void setKeyState(int key, boolean b){
		if(key > 0){
			canvas.keyFlags[key] = b;
		}
		else{
			canvas.negKeyFlags[-key] = b;
		}
	}

	/**
	 * Returns boolean state of a given key.
	 * @param key
	 */
	public final boolean getKeyState(int key){
		if(key > 0){
			return canvas.keyFlags[key];
		}
		else{
			return canvas.negKeyFlags[-key];
		}
	}

	/**
	 * Sets action state to false (clears the action from being in use)
	 * @param index
	 */
	private void clearAction(int index){
		canvas.actionDown[index] = false;
	}

	/**
	 * Clears all keys
	 */
	public final void clearAll(){
		for(int i = 0; i < canvas.actionDown.length; i++){
			canvas.actionDown[i] = false;
		}
		for(int i = 0; i < canvas.keyFlags.length; i++){
			canvas.keyFlags[i] = false;
		}
		for(int i = 0; i < canvas.negKeyFlags.length; i++){
			canvas.negKeyFlags[i] = false;
		}
	}
}
