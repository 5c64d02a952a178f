/*
 * Bus event asking for the spinner to be dismissed; it carries no fields.
 */
package com.quarolin.lite.events;

public class DismissSpinnerEvent extends BusEvent {

	public DismissSpinnerEvent() {
		super();
	}
}
