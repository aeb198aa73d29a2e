/*
 * Runs a delayed city search on the midlet, passing false so the results stop at ten matches.
 */
package StdInfo;

import java.util.TimerTask;

public final class CitySearchTask
        extends TimerTask {

    private final StdInfoMidlet midlet;

    public CitySearchTask(StdInfoMidlet midlet) {

        this.midlet = midlet;
    }

    public final void run() {

        midlet.searchCity(false);
    }
}
