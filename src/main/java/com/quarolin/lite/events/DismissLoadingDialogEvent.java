/*
 * Bus event asking for the loading dialog to be dismissed; no fields.
 */
package com.quarolin.lite.events;

public class DismissLoadingDialogEvent extends BusEvent {

	public DismissLoadingDialogEvent() {
		super();
	}
}
