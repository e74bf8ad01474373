/*
 * Stand-in for mesosphere.marathon.client.model.v2.deserializer.MarathonAppVolumeDeserializer, a
 * Jackson deserializer that marathon-client 0.6.3 (the version Maven Central serves) lacks. It
 * reads a Marathon app volume into the Volume subtype its fields call for:
 * - "external" (Marathon's JSON), or the flat fields Jackson writes for an ExternalVolume
 *   (name, provider, driver, opt...) -> ExternalVolume;
 * - "persistent" (Marathon's JSON), or "persistentLocalVolumeInfo" as Jackson writes it
 *   -> PersistentLocalVolume;
 * - anything else (hostPath) -> LocalVolume.
 */
package mesosphere.marathon.client.model.v2.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import mesosphere.client.common.ModelUtils;
import mesosphere.marathon.client.model.v2.ExternalVolume;
import mesosphere.marathon.client.model.v2.LocalVolume;
import mesosphere.marathon.client.model.v2.PersistentLocalVolume;
import mesosphere.marathon.client.model.v2.Volume;

public class MarathonAppVolumeDeserializer extends JsonDeserializer<Volume> {

    @Override
    public Volume deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);
        if (node.has("external") || node.has("provider") || node.has("driver") || node.has("name")) {
            return externalVolume(node);
        }
        if (node.has("persistent") || node.has("persistentLocalVolumeInfo")) {
            return persistentVolume(node);
        }
        LocalVolume volume = new LocalVolume();
        common(volume, node);
        volume.setHostPath(text(node.get("hostPath")));
        return volume;
    }

    private ExternalVolume externalVolume(JsonNode node) {
        ExternalVolume volume = new ExternalVolume();
        common(volume, node);
        if (node.has("external")) {
            JsonNode external = node.get("external");
            JsonNode options = external.path("options");
            volume.setName(text(external.get("name")));
            volume.setProvider(text(external.get("provider")));
            volume.setSize(integer(external.get("size")));
            volume.setDriver(text(options.get("dvdi/driver")));
            volume.setOptSize(integer(options.get("size")));
            volume.setOptIops(integer(options.get("IOPS")));
            volume.setOptVolumeType(text(options.get("volumeType")));
            volume.setOptNewFsType(text(options.get("newFsType")));
            volume.setOptOverwriteFs(bool(options.get("overwriteFs")));
        } else {
            volume.setName(text(node.get("name")));
            volume.setProvider(text(node.get("provider")));
            volume.setSize(integer(node.get("size")));
            volume.setDriver(text(node.get("driver")));
            volume.setOptSize(integer(node.get("optSize")));
            volume.setOptIops(integer(node.get("optIops")));
            volume.setOptVolumeType(text(node.get("optVolumeType")));
            volume.setOptNewFsType(text(node.get("optNewFsType")));
            volume.setOptOverwriteFs(bool(node.get("optOverwriteFs")));
        }
        return volume;
    }

    /**
     * The size lives in a package-private inner class of marathon-client, so the volume is read by
     * marathon-client's own Gson from Marathon's form {containerPath, mode, persistent: {size}}.
     */
    private PersistentLocalVolume persistentVolume(JsonNode node) {
        JsonNode info = node.has("persistent") ? node.get("persistent") : node.get("persistentLocalVolumeInfo");
        ObjectNode marathonForm = JsonNodeFactory.instance.objectNode();
        copy(node, marathonForm, "containerPath");
        copy(node, marathonForm, "mode");
        if (info != null && info.has("size")) {
            marathonForm.putObject("persistent").set("size", info.get("size"));
        }
        return ModelUtils.GSON.fromJson(marathonForm.toString(), PersistentLocalVolume.class);
    }

    private void common(Volume volume, JsonNode node) {
        volume.setContainerPath(text(node.get("containerPath")));
        volume.setMode(text(node.get("mode")));
    }

    private void copy(JsonNode from, ObjectNode to, String field) {
        if (from.hasNonNull(field)) {
            to.set(field, from.get(field));
        }
    }

    private String text(JsonNode value) {
        return value == null || value.isNull() ? null : value.asText();
    }

    private Integer integer(JsonNode value) {
        return value == null || value.isNull() ? null : value.asInt();
    }

    private Boolean bool(JsonNode value) {
        return value == null || value.isNull() ? null : value.asBoolean();
    }
}
