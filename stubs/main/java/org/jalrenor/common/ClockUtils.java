// Stand-in for the maker's common library (not served by any registry): only the member this project calls.
package org.jalrenor.common;

public class ClockUtils {

    /**
     * @return the current time in milliseconds since the epoch
     */
    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
