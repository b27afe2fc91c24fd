/*
 * Maps each kind of chat to a fixed integer code, which value() returns.
 */
package com.peltania.droid.model.enums;

public enum ChatType {

	UNKNOWN_CHAT_TYPE				(0),
	TEXT_CHAT						(1),
	PIC_CHAT 						(2);
	
	private final int value;
	
	private ChatType(int value) {
		this.value = value;
	}
	
	public int value() {
		return value;
	}
	
}
