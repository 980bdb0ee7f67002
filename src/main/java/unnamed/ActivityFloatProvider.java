/*
 * Supplies a float scale value for an IcoActivity; implementations decide how.
 */
package unnamed;

import com.synelio.icopc.IcoActivity;

public interface ActivityFloatProvider {
    float getScaleFor(IcoActivity activity);
}
