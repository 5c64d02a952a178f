/*
 * Bus event setting the file name of an image imported from a site, identified by the site and
 * that site's image id.
 */
package com.quarolin.lite.events;

public class SetImportImageFileNameEvent extends BusEvent {
    public String site;
    public String siteImageId;
    public String fileName;

    public SetImportImageFileNameEvent(String site, String siteImageId, String fileName) {
        this.site = site;
        this.siteImageId = siteImageId;
        this.fileName = fileName;
    }
}
