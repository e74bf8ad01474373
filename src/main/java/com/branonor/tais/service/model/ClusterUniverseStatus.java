package com.branonor.tais.service.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Represents the status for a cluster in terms of universe parameters and services.
 *
 */
@Data
public class ClusterUniverseStatus {
    /**
     * Starts non-null so both methods can stream it; a null passed to the setter makes them throw.
     */
    private List<ClusterDescriptorStatus> checked = new ArrayList<>();

    /**
     * Returns the status of this cluster universe. If the number of descriptors is 0 or there is any status at {@code ERROR} level,
     * the status of the cluster universe will be {@code ERROR}. If not, if there is at least any status at {@code WARNING} level,
     * the status of the cluster universe will be {@code WARNING}. If none of the above, the status of the cluster universe will be
     * {@code OK}.
     *
     * @return the status.
     */
    public ClusterReadyStatusEnum getStatus() {

        // No descriptors counts as ERROR rather than OK, so an empty check is a failure.
        if (checked.isEmpty()) {

            return ClusterReadyStatusEnum.ERROR;

        }

        List<ClusterReadyStatusEnum> statuses = checked.stream()
                .map(ClusterDescriptorStatus::getStatus)
                .distinct()
                .collect(Collectors.toList());

        return statuses.contains(ClusterReadyStatusEnum.ERROR) ?
                ClusterReadyStatusEnum.ERROR :
                statuses.contains(ClusterReadyStatusEnum.WARNING) ?
                        ClusterReadyStatusEnum.WARNING :
                        ClusterReadyStatusEnum.OK;
    }

    /**
     * Returns all the service names of the internal descriptors which have exactly the requested status.
     *
     * @param status the requested status.
     * @return the service names.
     */
    public List<String> getServices(ClusterReadyStatusEnum status) {

        // Calls equals on each descriptor's status, so a null status throws NullPointerException;
        // repeated service names are returned once.
        return checked.stream()
                .filter(descriptor -> descriptor.getStatus()
                        .equals(status))
                .map(ClusterDescriptorStatus::getServiceName)
                .distinct()
                .collect(Collectors.toList());

    }
}
