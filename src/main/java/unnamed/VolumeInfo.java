package unnamed;

import java.util.Vector;

/**
 * Plain data holder; volumes is not filled here.
 */
public final class VolumeInfo {
    public String volumeId;
    public String volumeName;
    public Vector volumes;
}
