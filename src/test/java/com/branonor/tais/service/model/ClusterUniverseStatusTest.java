/*
 * Builds a ClusterUniverseStatus with one checked descriptor per given status, named svc0, svc1
 * and so on, then checks the overall status and the filter by status.
 */
package com.branonor.tais.service.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * How the UPLOAD_UNIVERSE check sums up the descriptors it looked for.
 */
public class ClusterUniverseStatusTest {

    private static ClusterUniverseStatus of(ClusterReadyStatusEnum... statuses) {
        ClusterUniverseStatus universe = new ClusterUniverseStatus();
        for (int i = 0; i < statuses.length; i++) {
            universe.getChecked().add(new ClusterDescriptorStatus("svc" + i, "m", "1.0", statuses[i]));
        }
        return universe;
    }

    @Test
    public void errorOutranksWarningWhichOutranksOkAndNothingCheckedIsAnError() {
        // An empty checked list counts as ERROR, not OK.
        assertEquals(ClusterReadyStatusEnum.ERROR, of().getStatus());
        assertEquals(ClusterReadyStatusEnum.OK, of(ClusterReadyStatusEnum.OK, ClusterReadyStatusEnum.OK).getStatus());
        assertEquals(ClusterReadyStatusEnum.WARNING,
                of(ClusterReadyStatusEnum.OK, ClusterReadyStatusEnum.WARNING).getStatus());
        assertEquals(ClusterReadyStatusEnum.ERROR,
                of(ClusterReadyStatusEnum.WARNING, ClusterReadyStatusEnum.ERROR, ClusterReadyStatusEnum.OK).getStatus());
    }

    @Test
    public void theServicesToReviewAreTheOnesWithTheAskedStatus() {
        ClusterUniverseStatus universe = of(ClusterReadyStatusEnum.WARNING, ClusterReadyStatusEnum.OK,
                ClusterReadyStatusEnum.WARNING);

        // Names come back in the order they were checked, skipping svc1, which is OK.
        assertEquals(Arrays.asList("svc0", "svc2"), universe.getServices(ClusterReadyStatusEnum.WARNING));
    }
}
