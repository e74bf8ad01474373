/*
 * Runs InstallerService.checkClusterStatus over schemas built in each test and served by a mocked
 * InstallerConfig, with VaultSense and MarathonServicesSense also mocked. Vault confirms only the
 * secret "pass" under "vault/present", and Marathon reports no apps unless a test says otherwise.
 * The tests fix the status rules. A failed mandatory check is ERROR and keeps its action, a failed
 * optional one is WARNING, and a passed one is OK and loses its action. A parent takes its status
 * from its children, where only a child's ERROR counts. App checks compare against deployed apps
 * of the same service and model.
 */
package com.branonor.tais.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.branonor.tais.config.InstallerConfig;
import com.branonor.tais.config.model.ClusterReadySchema;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.marathon.DeployedServicesFilter;
import com.branonor.tais.senses.service.MarathonServicesSense;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.model.ClusterReadyActionEnum;
import com.branonor.tais.service.model.ClusterReadyModel;
import com.branonor.tais.service.model.ClusterReadyParameterModel;
import com.branonor.tais.service.model.ClusterReadyStatusEnum;
import com.branonor.tais.service.model.ClusterReadyTypeEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The status rules of the cluster-ready checks (InstallerService.checkClusterStatus), with the
 * schema, the deployed apps and the Vault secrets given by mocks.
 */
public class InstallerServiceTest {

    private final InstallerService installer = new InstallerService();

    private final InstallerConfig config = mock(InstallerConfig.class);

    private final MarathonServicesSense marathonServices = mock(MarathonServicesSense.class);

    private final VaultSense vault = mock(VaultSense.class);

    @Before
    public void wire() {
        ReflectionTestUtils.setField(installer, "installerConfig", config);
        ReflectionTestUtils.setField(installer, "marathonServicesSense", marathonServices);
        ReflectionTestUtils.setField(installer, "vaultSense", vault);
        // A secret path such as "vault/present/pass" is expected to reach Vault split at its last
        // slash into path and key. Any other pair gets Mockito's default false, so every
        // "vault/missing/pass" check fails.
        when(vault.verifySecret("vault/present", "pass")).thenReturn(true);
        // Matches any filter. The app test below replaces this empty answer with its own list.
        when(marathonServices.findDeployedApps(any(DeployedServicesFilter.class))).thenReturn(Collections.emptyList());
    }

    private static ClusterReadyModel secret(String name, String path, boolean optional, ClusterReadyModel... children) {
        ClusterReadyParameterModel parameters = new ClusterReadyParameterModel();
        parameters.setSecretPath(path);
        return check(name, ClusterReadyTypeEnum.CHECK_SECRET, optional, parameters, children);
    }

    private static ClusterReadyModel app(String name, String service, String model, String release) {
        ClusterReadyParameterModel parameters = new ClusterReadyParameterModel();
        parameters.setServiceName(service);
        parameters.setModel(model);
        parameters.setRelease(release);
        return check(name, ClusterReadyTypeEnum.APP, false, parameters);
    }

    private static ClusterReadyModel check(String name, ClusterReadyTypeEnum type, boolean optional,
                                           ClusterReadyParameterModel parameters, ClusterReadyModel... children) {
        ClusterReadyModel check = new ClusterReadyModel();
        check.setName(name);
        check.setType(type);
        // Every check starts with CREATE_PASSWORD, so a test can see whether the action is kept or
        // cleared.
        check.setAction(ClusterReadyActionEnum.CREATE_PASSWORD);
        check.setOptional(optional);
        check.setParameters(parameters);
        // An empty varargs array is stored as null, so a childless check has no children array at
        // all.
        check.setChildren(children.length == 0 ? null : children);
        return check;
    }

    private static DeployedService deployed(String service, String model, String release, String healthiness) {
        DeployedService app = new DeployedService();
        app.setService(service);
        app.setModel(model);
        app.setRelease(release);
        app.setHealthiness(healthiness);
        return app;
    }

    private List<ClusterReadyModel> checked(ClusterReadyModel... checks) throws Exception {
        ClusterReadySchema schema = new ClusterReadySchema();
        schema.setVersion("1.0");
        schema.setSchema(checks);
        // The stub answers only version "1.0", which is the version checkClusterStatus is asked
        // for below.
        when(config.getSchemaInstallerModel("1.0")).thenReturn(schema);
        return Arrays.asList(installer.checkClusterStatus("https://cluster", "1.0").getSchema());
    }

    @Test
    public void aFailedOptionalCheckIsAWarningAndAPassedCheckLosesItsAction() throws Exception {
        List<ClusterReadyModel> out = checked(
                secret("mandatory", "vault/missing/pass", false),
                secret("optional", "vault/missing/pass", true),
                secret("present", "vault/present/pass", false));

        assertEquals(ClusterReadyStatusEnum.ERROR, out.get(0).getStatus());
        assertEquals(ClusterReadyActionEnum.CREATE_PASSWORD, out.get(0).getAction());
        assertEquals(ClusterReadyStatusEnum.WARNING, out.get(1).getStatus());
        assertEquals(ClusterReadyStatusEnum.OK, out.get(2).getStatus());
        assertNull(out.get(2).getAction());
    }

    @Test
    public void aParentTakesTheStatusOfItsChildrenWhereOnlyAnErrorCounts() throws Exception {
        List<ClusterReadyModel> out = checked(
                secret("missing parent", "vault/missing/pass", false,
                        secret("present child", "vault/present/pass", false),
                        secret("optional missing child", "vault/missing/pass", true)),
                secret("present parent", "vault/present/pass", false,
                        secret("present child", "vault/present/pass", false),
                        secret("missing child", "vault/missing/pass", false)));

        // The first parent's own secret is missing, yet it is OK: its present child decides, and
        // the optional child's WARNING does not count. The second parent's own secret is present,
        // yet it is ERROR because a mandatory child is missing.
        assertEquals(ClusterReadyStatusEnum.OK, out.get(0).getStatus());
        assertEquals(ClusterReadyStatusEnum.WARNING, out.get(0).getChildren()[1].getStatus());
        assertEquals(ClusterReadyStatusEnum.ERROR, out.get(1).getStatus());
        assertEquals(ClusterReadyStatusEnum.OK, out.get(1).getChildren()[0].getStatus());
    }

    @Test
    public void theChecksOfAChildLeaveTheSchemaOfTheConfigAsItWas() throws Exception {
        ClusterReadyModel child = app("child app", "web", "basic", "1.0");
        checked(secret("parent", "vault/present/pass", false, child));

        // The child's message must still be null after the run, so the checks may not write into
        // the schema objects the config returned.
        assertNull(child.getParameters().getMessage());
    }

    @Test
    public void aCheckWithoutActionUrlLinksToTheBaseUrl() throws Exception {
        // An optional PKI check with empty parameters is expected as WARNING. Its actionUrl is
        // filled with the base URL passed to checkClusterStatus.
        List<ClusterReadyModel> out = checked(
                check("keytabs", ClusterReadyTypeEnum.PKI, true, new ClusterReadyParameterModel()));

        assertEquals(ClusterReadyStatusEnum.WARNING, out.get(0).getStatus());
        assertEquals("https://cluster", out.get(0).getParameters().getActionUrl());
    }

    @Test
    public void anAppCheckFollowsTheBestDeployedAppOfItsServiceAndModel() throws Exception {
        // The mock returns this whole list for any filter, so matching on service and model
        // happens inside InstallerService.
        when(marathonServices.findDeployedApps(any(DeployedServicesFilter.class))).thenReturn(Arrays.asList(
                deployed("web", "basic", "1.0", "UNKNOWN"),
                deployed("web", "basic", "1.0", "HEALTHY"),
                deployed("db", "dbaas", "1.0", "UNKNOWN"),
                deployed("worker", "worker", "0.9", "HEALTHY")));

        List<ClusterReadyModel> out = checked(
                app("web", "web", "basic", "1.0"),
                app("db", "db", "dbaas", "1.0"),
                app("worker", "worker", "worker", "1.0"),
                app("other model", "web", "tiny", "1.0"));

        // web has two matching apps, and the HEALTHY one makes it OK. db has only an UNKNOWN app,
        // so it is RUNNING. worker is healthy but at 0.9 against 1.0, so it is a WARNING with
        // "Version mismatch". The web/tiny check matches no app, so it is ERROR.
        assertEquals(ClusterReadyStatusEnum.OK, out.get(0).getStatus());
        assertEquals(ClusterReadyStatusEnum.RUNNING, out.get(1).getStatus());
        assertEquals(ClusterReadyStatusEnum.WARNING, out.get(2).getStatus());
        assertEquals("Version mismatch", out.get(2).getParameters().getMessage());
        assertEquals(ClusterReadyStatusEnum.ERROR, out.get(3).getStatus());
    }
}
