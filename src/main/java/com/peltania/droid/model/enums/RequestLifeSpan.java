/*
 * Names the lifetimes a request may have, without labels or seconds.
 */
package com.peltania.droid.model.enums;

public enum RequestLifeSpan {
	THIRTY_SECONDS,
	ONE_MINUTE,
	TWO_MINUTES,
	FIVE_MINUTES,
	TEN_MINUTES,
	TWENTY_MINUTES,
	ONE_HOUR,
	TWELVE_HOURS,
	TWENTY_FOUR_HOURS;
}
