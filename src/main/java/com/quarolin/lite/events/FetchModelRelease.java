/*
 * Bus event asking for a page of model releases. Two such events are equal when their bundles,
 * models page and results per page all match.
 */
package com.quarolin.lite.events;

public class FetchModelRelease extends BusEvent {
    public int modelsPage;
    public int resultsPerPage;

    public FetchModelRelease(int pModelsPage, int pResultsPerPage) {
        super();

        modelsPage = pModelsPage;
        resultsPerPage = pResultsPerPage;
    }

    @Override
    public boolean equals(Object pEvent) {
        if(super.equals(pEvent) && pEvent instanceof FetchModelRelease) {
            FetchModelRelease p = (FetchModelRelease)pEvent;
            return modelsPage == p.modelsPage
                    && resultsPerPage == p.resultsPerPage;
        }
        return false;
    }
}
