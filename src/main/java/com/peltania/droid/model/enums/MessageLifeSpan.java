/*
 * Lists the allowed message lifetimes, each pairing a display label with a duration in seconds,
 * and finds a constant by either one.
 */
package com.peltania.droid.model.enums;

public enum MessageLifeSpan {	
	THIRTY_SECONDS("30 Seconds",30),
	ONE_MINUTE("1 Minute", 60),
	TWO_MINUTES("2 Minutes", 120),
	FIVE_MINUTES("5 Minutes", 300),
	TEN_MINUTES("10 Minutes", 600),
	TWENTY_MINUTES("20 Minutes", 1200),
	ONE_HOUR("1 Hour", 3600),
	TWELVE_HOURS("12 Hours", 43200),
	TWENTY_FOUR_HOURS("24 Hours", 86400);
	
	private final String description;
	private final int seconds;
	
	private MessageLifeSpan(String description, int seconds) {
		this.description = description;
		this.seconds = seconds;
	}
	
	public int seconds() {
		return seconds;
	}
	
	public String description() {
		return description;
	}
	
    @Override
    public String toString() {
        return this.description;
    }
    
    /**
     * Compares the exact label, case included, so "1 Minute" gives ONE_MINUTE; returns null when
     * no label matches.
     */
    public static MessageLifeSpan fromString(String value) {
    	for (MessageLifeSpan mls : MessageLifeSpan.values()) {
    		if (value.equals(mls.toString())) {
    			return mls;
    		}
    	}
    	return null;
    }
    
    /**
     * Compares seconds, so 600 gives TEN_MINUTES, while 45 matches no constant and yields null.
     */
    public static MessageLifeSpan fromValue(int value) {
    	for (MessageLifeSpan mls : MessageLifeSpan.values()) {
    		if (value == mls.seconds()) {
    			return mls;
    		}
    	}
    	return null;
    }
}
