package com.branonor.tais.service.model.mesos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of "statuses" of a Mesos task: the state the task reached, when, and the IP addresses
 * its container had then (container_status.network_infos[].ip_addresses[].ip_address).
 */
@Data
@NoArgsConstructor
public class TaskStatus {

    private String state;

    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date timestamp;

    private List<String> ipAddresses = new ArrayList<>();

    @JsonProperty("container_status")
    private void readContainerStatus(JsonNode containerStatus) {
        containerStatus.path("network_infos").forEach(networkInfo ->
                networkInfo.path("ip_addresses").forEach(address -> {
                    if (address.hasNonNull("ip_address")) {
                        ipAddresses.add(address.get("ip_address").asText());
                    }
                }));
    }
}
