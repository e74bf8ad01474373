package mesosphere.marathon.client.model.v2.deserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.List;

import mesosphere.marathon.client.model.v2.Container;
import mesosphere.marathon.client.model.v2.ExternalVolume;
import mesosphere.marathon.client.model.v2.LocalVolume;
import mesosphere.marathon.client.model.v2.PersistentLocalVolume;
import mesosphere.marathon.client.model.v2.Volume;

import org.junit.Test;

public class MarathonAppVolumeDeserializerTest {

    private static final String MARATHON_VOLUMES = "{\"volumes\":["
            + "{\"containerPath\":\"data\",\"hostPath\":\"/var/data\",\"mode\":\"RO\"},"
            + "{\"containerPath\":\"pv\",\"mode\":\"RW\",\"persistent\":{\"size\":512}},"
            + "{\"containerPath\":\"ext\",\"mode\":\"RW\",\"external\":{\"name\":\"vol1\",\"provider\":\"dvdi\","
            + "\"options\":{\"dvdi/driver\":\"rexray\"}}}]}";

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new SimpleModule().addDeserializer(Volume.class, new MarathonAppVolumeDeserializer()));

    @Test
    public void marathonVolumesReadToTheirSubtype() throws Exception {
        assertVolumes(mapper.readValue(MARATHON_VOLUMES, Container.class));
    }

    @Test
    public void volumesWrittenByJacksonReadBackToTheirSubtype() throws Exception {
        Container container = mapper.readValue(MARATHON_VOLUMES, Container.class);

        assertVolumes(mapper.readValue(mapper.writeValueAsString(container), Container.class));
    }

    private void assertVolumes(Container container) {
        List<Volume> volumes = new ArrayList<>(container.getVolumes());

        assertTrue(volumes.get(0) instanceof LocalVolume);
        assertEquals("/var/data", ((LocalVolume) volumes.get(0)).getHostPath());
        assertEquals("RO", volumes.get(0).getMode());

        assertTrue(volumes.get(1) instanceof PersistentLocalVolume);
        assertEquals("pv", volumes.get(1).getContainerPath());
        assertEquals(512, mapper.valueToTree(volumes.get(1)).at("/persistentLocalVolumeInfo/size").asInt());

        assertTrue(volumes.get(2) instanceof ExternalVolume);
        ExternalVolume external = (ExternalVolume) volumes.get(2);
        assertEquals("vol1", external.getName());
        assertEquals("dvdi", external.getProvider());
        assertEquals("rexray", external.getDriver());
    }
}
