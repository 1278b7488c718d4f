/*
 * Holds a name, an id and a Vector of volumes as public fields, with no behavior.
 */
package unnamed;

import java.util.Vector;

public final class VolumeInfo {
    public String name;
    public String id;
    public Vector volumes;
}
