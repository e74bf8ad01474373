/*
 * Stand-in for marathon-client's mesosphere.marathon.client.model.v2.PersistentLocalVolume: the
 * served 0.6.3 has no public PersistentLocalVolumeInfo(Integer size), which DeploymentUtils builds.
 * This class replaces the jar's one with the same JSON form ({containerPath, mode, persistent: {size}}).
 */
package mesosphere.marathon.client.model.v2;

import com.google.gson.annotations.SerializedName;

import mesosphere.client.common.ModelUtils;

public class PersistentLocalVolume extends Volume {

    @SerializedName("persistent")
    private PersistentLocalVolumeInfo persistentLocalVolumeInfo;

    public PersistentLocalVolumeInfo getPersistentLocalVolumeInfo() {
        return persistentLocalVolumeInfo;
    }

    public void setPersistentLocalVolumeInfo(PersistentLocalVolumeInfo persistentLocalVolumeInfo) {
        this.persistentLocalVolumeInfo = persistentLocalVolumeInfo;
    }

    @Override
    public String toString() {
        return ModelUtils.toString(this);
    }

    public static class PersistentLocalVolumeInfo {
        private Integer size;

        public PersistentLocalVolumeInfo() {
        }

        public PersistentLocalVolumeInfo(Integer size) {
            this.size = size;
        }

        public Integer getSize() {
            return size;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        @Override
        public String toString() {
            return ModelUtils.toString(this);
        }
    }
}
