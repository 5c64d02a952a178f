package com.github.florent37.viewtooltip;

/**
 * Small stand-in for the ViewTooltip library, written from the app's calls. The app only keeps a
 * ViewTooltip in a field and closes it (ImageAndFieldsActivity.closeTooltip); nothing in the app
 * builds or shows one, so there is never a tooltip on screen to take away and close() has
 * nothing to do.
 */
public class ViewTooltip {

    public void close() {
    }
}
