/*
 * Builds a readiness report for each release from that release's schema of checks, and serves the
 * stored reports with lock rules applied. refreshHealthStatuses runs checkClusterStatus for every
 * available release, and setting the keytab status also triggers it. checkClusterStatus copies the
 * release's schema, caches the deployed apps for the length of the run, and evaluates each check
 * and its children recursively through verifyItem. It stores the outcome as a HealthResponse keyed
 * by release. Each check type goes to its own probe of Vault, central configuration, deployed
 * services, universe packages, rule package units or the memory store. getHealthResponse can
 * return a deep copy on which failing checks after the first are marked BLOCKED.
 */
package com.branonor.tais.service;

import static io.vavr.API.$;
import static io.vavr.API.Case;

import com.github.zafarkhaja.semver.Version;
import com.branonor.tais.cns.memory.MemoryAdapter;
import com.branonor.tais.config.InstallerConfig;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.config.model.ClusterReadySchema;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.marathon.DeployedServicesFilter;
import com.branonor.tais.persistence.model.marathon.Healthiness;
import com.branonor.tais.senses.service.CentralSense;
import com.branonor.tais.senses.service.MarathonServicesSense;
import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.exception.PackageVersionNotFoundException;
import com.branonor.tais.service.exception.SchemaValidationException;
import com.branonor.tais.service.model.ClusterAppStatus;
import com.branonor.tais.service.model.ClusterDescriptorStatus;
import com.branonor.tais.service.model.ClusterReadyActionEnum;
import com.branonor.tais.service.model.ClusterReadyModel;
import com.branonor.tais.service.model.ClusterReadyParameterModel;
import com.branonor.tais.service.model.ClusterReadyStatusEnum;
import com.branonor.tais.service.model.ClusterReadyTypeEnum;
import com.branonor.tais.service.model.ClusterRulesStatus;
import com.branonor.tais.service.model.ClusterUniverseStatus;
import com.branonor.tais.service.model.HealthResponse;
import com.branonor.tais.service.model.PackageUnit;
import com.branonor.tais.service.model.UniversePackage;
import com.branonor.tais.service.model.UniversePackageModel;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.API;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SerializationUtils;
import org.appformer.maven.support.AFReleaseId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class InstallerService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Value("https://${spring.dcos.cluster.id:}")
    private String basePath;

    @Autowired
    private UniverseService universeService;

    @Autowired
    private InstallerConfig installerConfig;

    @Autowired
    private CentralSense centralSense;

    @Autowired
    private MarathonServicesSense marathonServicesSense;

    @Autowired
    private VaultSense vaultSense;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeService knowledgeService;

    /**
     * Holds the deployed apps only while checkClusterStatus(baseUrl, version) runs and is null at
     * other times. APP checks run while it is null report ERROR.
     */
    private List<DeployedService> cachedMarathonApps;

    /**
     * Set only through setKeytabGenerationStatus. While it is still null, the PKI check reports
     * ERROR.
     */
    private Boolean keytabGenerationOnline;

    /**
     * Holds the latest computed report for each release key. Each run of
     * checkClusterStatus(release) replaces the entry for that release.
     */
    private Map<String, HealthResponse> response = new HashMap<>();

    /**
     * Reports the outcome as an HTTP status instead of throwing. A release the config cannot find
     * is stored as NOT_FOUND with no model, and IO or schema failures are stored as
     * INTERNAL_SERVER_ERROR.
     */
    public void checkClusterStatus(String release) {
        try {
            response.put(release, new HealthResponse(HttpStatus.OK, this.checkClusterStatus(basePath, release)));
        } catch (PackageVersionNotFoundException e) {
            response.put(release, new HealthResponse(HttpStatus.NOT_FOUND));
        } catch (IOException e) {
            response.put(release, new HealthResponse(HttpStatus.INTERNAL_SERVER_ERROR));
        } catch (SchemaValidationException e) {
            response.put(release, new HealthResponse(HttpStatus.INTERNAL_SERVER_ERROR));
        }
    }

    /**
     * Works on copies, so the schema returned by installerConfig is never modified. Each top-level
     * item's properties and parameters are copied here, and verifyItem copies again at every depth
     * before writing any status.
     */
    public ClusterReadySchema checkClusterStatus(String baseUrl, String version)
            throws IOException, SchemaValidationException {
        ClusterReadySchema outputModel = new ClusterReadySchema();
        ArrayList<ClusterReadyModel> outputSchema = new ArrayList<>();

        ClusterReadySchema currentModel = installerConfig.getSchemaInstallerModel(version);

        List<ClusterReadyModel> copy = new ArrayList<>();
        for (ClusterReadyModel item : currentModel.getSchema()) {
            ClusterReadyModel clusterReadyModel = new ClusterReadyModel();
            // copyProperties copies the children array reference, not its elements. Children are
            // therefore copied later, one by one, inside verifyItem.
            BeanUtils.copyProperties(item, clusterReadyModel);

            if (item.getParameters() != null) {
                ClusterReadyParameterModel parameters = new ClusterReadyParameterModel();
                BeanUtils.copyProperties(item.getParameters(), parameters);
                clusterReadyModel.setParameters(parameters);
            }
            copy.add(clusterReadyModel);
        }

        // Only in-SaaS apps with these fields are fetched. On any failure the cache becomes an
        // empty list rather than null, so APP checks still run and report ERROR because no app
        // matches.
        try {
            DeployedServicesFilter filter = DeployedServicesFilter.builder()
                .inSaas(true).fields(Arrays.asList("id", "service", "model", "release", "healthiness", "status")).build();
            this.cachedMarathonApps = this.marathonServicesSense.findDeployedApps(filter);
        } catch (Exception e) {
            this.cachedMarathonApps = Collections.emptyList();
        }

        outputSchema.addAll(
                copy.stream()
                        .map(item -> verifyItem(item, baseUrl, version))
                        .collect(Collectors.toList()));

        // Clearing the cache here means later APP verifications cannot use stale deployment data.
        this.cachedMarathonApps = null;

        outputModel.setVersion(version);
        outputModel.setSchema(outputSchema.toArray(new ClusterReadyModel[outputSchema.size()]));

        return outputModel;
    }

    /**
     * Sets the status, and sometimes the message, parameters and action URL, of a single check
     * according to its type, and mutates the model in place. Types not listed keep the status they
     * were copied with. APP, UPLOAD_UNIVERSE, UPLOAD_RULES and CHECK_LDAP_SECRET need non-null
     * parameters, as does CHECK_SINGLE_SIGN_ON_SECRET when it fails. The final step turns an
     * optional check's ERROR into WARNING.
     */
    private void verifyItem(String version, String baseUrl, ClusterReadyModel verification) {
        if (ClusterReadyTypeEnum.APP.equals(verification.getType())) {
            ClusterAppStatus state = verifyMarathonRunning(
                    verification.getParameters().getServiceName(),
                    verification.getParameters().getModel(),
                    verification.getParameters().getRelease());
            verification.getParameters().setMessage(state.getMessage());
            verification.setStatus(state.getStatus());

        } else if (ClusterReadyTypeEnum.PKI.equals(verification.getType())) {
            pkiVerification(baseUrl, verification);

        } else if (ClusterReadyTypeEnum.UPLOAD_UNIVERSE.equals(verification.getType())) {
            try {
                ClusterUniverseStatus status = verifyUniverse(version);
                verification.setStatus(status.getStatus());

                if (ClusterReadyStatusEnum.WARNING.equals(status.getStatus())) {
                    // The message lists only the services whose descriptor did not match the
                    // universe, for example "Review svcA, svcB".
                    verification.getParameters().setMessage(
                            "Review " + String.join(", ", status.getServices(ClusterReadyStatusEnum.WARNING)));
                }

                applyRedirect(baseUrl, verification);
            } catch (IOException e) {
                log.error("An error occurred while uploading universe", e);
                verification.setStatus(ClusterReadyStatusEnum.ERROR);
            } catch (SchemaValidationException e) {
                log.error("The schema for release {} contains the following wrong app definitions {}",
                        version, e.getMessage());
                verification.setStatus(ClusterReadyStatusEnum.ERROR);
            }

        } else if (ClusterReadyTypeEnum.UPLOAD_RULES.equals(verification.getType())) {
            ClusterRulesStatus clusterRulesStatus = verifyPackageUnits(version);
            verification.setStatus(clusterRulesStatus.getStatus());

            if (ClusterReadyStatusEnum.WARNING.equals(clusterRulesStatus.getStatus())) {
                verification.getParameters().setMessage(clusterRulesStatus.getMessage());
            }

            applyRedirect(baseUrl, verification);

        } else if (ClusterReadyTypeEnum.GLOBAL_PARAMETERS_CHECK.equals(verification.getType())) {
            ClusterReadyStatusEnum globalParams = verifyCentralizedConfigurationOnline();
            verification.setStatus(globalParams);

        } else if (ClusterReadyTypeEnum.MARATHON_SERVICES_CHECK.equals(verification.getType())) {
            ClusterReadyStatusEnum marathonServicesStatus = verifyMarathonServicesServiceOnline();
            verification.setStatus(marathonServicesStatus);

        } else if (ClusterReadyTypeEnum.ARANGODB_CHECK.equals(verification.getType())) {
            ClusterReadyStatusEnum arangoStatus = verifyArangoDbConnection();
            verification.setStatus(arangoStatus);

        } else if (ClusterReadyTypeEnum.CHECK_SINGLE_SIGN_ON_SECRET.equals(verification.getType())) {
            verification.setStatus(verifySsoSecret());
            if (ClusterReadyStatusEnum.ERROR.equals(verification.getStatus())) {
                applyRedirect(baseUrl, verification);
                // A failing SSO secret keeps an action aimed at the deploy service, called with
                // POST. A passing one drops its parameters entirely, so no message or URL is
                // returned.
                verification.getParameters().setActionUrlMethod(HttpMethod.POST.name());
            } else {
                verification.setParameters(null);
            }

        } else if (ClusterReadyTypeEnum.CHECK_LDAP_SECRET.equals(verification.getType())) {
            verification.setStatus(verifyLdapSecret());
            applyRedirect(baseUrl, verification);

        } else if (ClusterReadyTypeEnum.CHECK_SSH_KEY.equals(verification.getType())) {
            verification.setStatus(this.isSshKeyLoadInDeployAPI());

        } else if (ClusterReadyTypeEnum.CHECK_SECRET.equals(verification.getType())) {
            verification.setStatus(verifySecret(verification));
        }

        optionalErrorToWarning(verification);
    }

    /**
     * Returns a verified copy of the check, or null for a null input. The order matters: the check
     * runs on the node itself first, then verifyChildrenItems overwrites the status of any node
     * that has a children array. That status becomes the aggregate of its children.
     */
    private ClusterReadyModel verifyItem(ClusterReadyModel verification, String baseUrl, String version) {

        if (verification != null) {
            ClusterReadyModel processed = new ClusterReadyModel();

            BeanUtils.copyProperties(verification, processed);
            // The parameters get their own copy too, so the checks of a child write nothing into
            // the model returned by installerConfig.
            if (verification.getParameters() != null) {
                ClusterReadyParameterModel parameters = new ClusterReadyParameterModel();
                BeanUtils.copyProperties(verification.getParameters(), parameters);
                processed.setParameters(parameters);
            }

            verifyItem(version, baseUrl, processed);

            verifyChildrenItems(processed.getChildren(), baseUrl, version, processed);

            // For a check that ended OK, the action is removed so nothing is offered. Upload and
            // PKI checks keep their action even when OK.
            if (!ClusterReadyTypeEnum.UPLOAD_UNIVERSE.equals(processed.getType())
                    && !ClusterReadyTypeEnum.UPLOAD_RULES.equals(processed.getType())
                    && !ClusterReadyTypeEnum.PKI.equals(processed.getType())
                    && ClusterReadyStatusEnum.OK.equals(processed.getStatus())) {
                processed.setAction(null);
            }

            return processed;
        }

        return null;
    }

    /**
     * Applied before the parent aggregates its children. An optional child that fails therefore
     * shows as WARNING and never makes its parent ERROR.
     */
    private void optionalErrorToWarning(ClusterReadyModel model) {
        if (model.isOptional() && ClusterReadyStatusEnum.ERROR.equals(model.getStatus())) {
            model.setStatus(ClusterReadyStatusEnum.WARNING);
        }
    }

    /**
     * The status comes only from the last value passed to setKeytabGenerationStatus; no probe is
     * made here.
     */
    private void pkiVerification(
            String baseUrl,
            ClusterReadyModel model
    ) {

        model.setStatus(this.verifyKeytabGeneration() ? ClusterReadyStatusEnum.OK : ClusterReadyStatusEnum.ERROR);
        applyRedirect(baseUrl, model);
    }

    /**
     * Passes only when Vault returns a user and a password that both contain non-whitespace text.
     * Any exception yields ERROR.
     */
    private ClusterReadyStatusEnum isSshKeyLoadInDeployAPI() {
        try {
            String user = vaultSense.getSSHUser();
            String pass = vaultSense.getSSHPassword();
            return StringUtils.hasText(user) && StringUtils.hasText(pass) ? ClusterReadyStatusEnum.OK :
                    ClusterReadyStatusEnum.ERROR;
        } catch (Exception ex) {
            log.error("Error checking Ssh key, message:{}", ex.getMessage());
            log.debug("Error checking Ssh key", ex);
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    /**
     * A parent becomes ERROR if any verified child is ERROR, and OK otherwise, replacing its own
     * check result. WARNING, RUNNING or BLOCKED children count as OK. An empty array also yields
     * OK, and a null array leaves the parent's status unchanged.
     */
    private void verifyChildrenItems(ClusterReadyModel[] children,
                                     String baseUrl, String version, ClusterReadyModel processModel) {
        ClusterReadyStatusEnum childrenStatus = ClusterReadyStatusEnum.OK;
        if (children != null) {
            processModel.setChildren(new ClusterReadyModel[children.length]);
            for (int i = 0; i < children.length; i++) {
                processModel.getChildren()[i] = verifyItem(children[i], baseUrl, version);
                if (ClusterReadyStatusEnum.ERROR == processModel.getChildren()[i].getStatus()) {
                    childrenStatus = ClusterReadyStatusEnum.ERROR;
                }
            }
            processModel.setStatus(childrenStatus);
        }
    }

    private boolean verifyKeytabGeneration() {
        return this.keytabGenerationOnline == null ? false : this.keytabGenerationOnline.booleanValue();
    }

    /**
     * Picks the best match among cached deployments of the service, optionally narrowed by model.
     * If one deployment is RUNNING and another WARNING, the comparator puts RUNNING first and it
     * wins. Deployments that verifyVersionedApp rejects without an app are dropped, and no match,
     * a blank service name or no cache gives ERROR with an empty message.
     */
    private ClusterAppStatus verifyMarathonRunning(String serviceName, String model, String release) {

        if (StringUtils.hasText(serviceName) && cachedMarathonApps != null) {

            return cachedMarathonApps.stream()
                    .filter(app -> serviceName.equals(app.getService()))
                    .filter(app -> model == null || model.equals(app.getModel()))
                    .map(app -> verifyVersionedApp(app, serviceName, model, release))
                    .filter(status -> status.getMarathonApp() != null)
                    .sorted(new ClusterAppStatusForVerifyComparator())
                    .findFirst()
                    .orElse(new ClusterAppStatus(null, ClusterReadyStatusEnum.ERROR, ""));
        } else {
            return new ClusterAppStatus(null, ClusterReadyStatusEnum.ERROR, "");
        }
    }

    /**
     * Compares each mandatory APP descriptor in the release schema, at the top level or as a
     * direct child, against the uploaded universe packages. Deeper descendants are not examined.
     * Collectors.toMap throws IllegalStateException if two universe packages share a service name.
     * An empty universe returns a status with nothing checked.
     */
    private ClusterUniverseStatus verifyUniverse(String version)
            throws IOException, SchemaValidationException {

        Map<String, List<UniversePackageModel>> universeCore = universeService.getUniversePackages()
                .stream()
                .collect(Collectors.toMap(UniversePackage::getService, UniversePackage::getModels));

        if (universeCore.isEmpty()) {
            return new ClusterUniverseStatus();
        }

        ClusterUniverseStatus output = new ClusterUniverseStatus();

        // Reads the schema from installerConfig again instead of the verified copy, so the
        // descriptor parameters are the configured ones.
        ClusterReadySchema eosHealthSchema = installerConfig.getSchemaInstallerModel(version);

        List<ClusterReadyModel> toVerify = new ArrayList<>();
        toVerify.addAll(
                Arrays.stream(eosHealthSchema.getSchema())
                        .filter(verification -> ClusterReadyTypeEnum.APP.equals(verification.getType()))
                        .collect(Collectors.toList())
        );
        toVerify.addAll(
                Arrays.stream(eosHealthSchema.getSchema())
                        .filter(verification -> verification.getChildren() != null
                                && verification.getChildren().length > 0)
                        .flatMap(verification -> Arrays.stream(verification.getChildren()))
                        .filter(verification -> ClusterReadyTypeEnum.APP.equals(verification.getType()))
                        .collect(Collectors.toList())
        );

        output.getChecked().addAll(
                toVerify.stream()
                        .filter(verification -> !verification.isOptional()
                                && verification.getParameters() != null)
                        .map(verification -> descriptorMatchesUniverse(verification, universeCore))
                        .collect(Collectors.toList())
        );

        return output;
    }

    /**
     * Unversioned rules take precedence and return WARNING. Otherwise the outcome depends on the
     * number of package units. With one unit or none the result is ERROR, even if its version
     * matches. With two or more, it is OK when any unit has a valid semantic version whose
     * major.minor.patch part falls in the release, and WARNING "Version mismatch" if none does.
     */
    private ClusterRulesStatus verifyPackageUnits(String version) {

        List<PackageUnit> unversioned = this.knowledgeService.getUnversionedPackageUnits();

        if (!unversioned.isEmpty()) {
            return new ClusterRulesStatus(unversioned, ClusterReadyStatusEnum.WARNING,
                    "There are unversioned rules in storage");
        }

        List<PackageUnit> packageUnits = this.knowledgeConfig.getPackageUnits();

        boolean satisfiesRelease = packageUnits.stream()
                .map(PackageUnit::getReleaseId)
                .map(AFReleaseId::getVersion)
                .filter(VersionUtils::isValid)
                .map(Version::valueOf)
                .filter(v -> VersionUtils.versionInRelease(version, v.getNormalVersion()))
                .findAny()
                .isPresent();

        return (packageUnits.size() > 1)
                ? (satisfiesRelease
                ? new ClusterRulesStatus(packageUnits, ClusterReadyStatusEnum.OK)
                : new ClusterRulesStatus(packageUnits, ClusterReadyStatusEnum.WARNING, "Version mismatch")
        )
                : new ClusterRulesStatus(packageUnits, ClusterReadyStatusEnum.ERROR);
    }

    /**
     * Reachable but empty central configuration counts as a failure, as does any exception.
     */
    private ClusterReadyStatusEnum verifyCentralizedConfigurationOnline() {
        try {
            List<GlobalParameter> result = centralSense.fetchGlobalParameters();
            return result.isEmpty() ? ClusterReadyStatusEnum.ERROR : ClusterReadyStatusEnum.OK;
        } catch (Exception e) {
            log.error("Unable to verify centralized configuration status due to {}", e.getMessage());
            log.debug("Unable to verify centralized configuration status", e);
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    /**
     * Queries without the in-SaaS filter. The service counts as online only if it reports at least
     * one deployed app.
     */
    private ClusterReadyStatusEnum verifyMarathonServicesServiceOnline() {
        try {
            return marathonServicesSense.findDeployedApps(DeployedServicesFilter.NO_FILTER).isEmpty()
                    ? ClusterReadyStatusEnum.ERROR
                    : ClusterReadyStatusEnum.OK;
        } catch (Exception e) {
            log.error("Unable to verify marathon services status due to {}", e.getMessage());
            log.debug("Unable to verify marathon services status", e);
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    /**
     * Both loading the adapter and the liveness call are inside the try, so a configuration
     * failure also reports ERROR.
     */
    private ClusterReadyStatusEnum verifyArangoDbConnection() {
        try {
            MemoryAdapter memoryAdapter = knowledgeConfig.loadAdapter();
            return memoryAdapter.isAlive() ? ClusterReadyStatusEnum.OK : ClusterReadyStatusEnum.ERROR;
        } catch (Exception e) {
            log.error("Error checking connection deploy-api -> arangodb due to {}", e.getMessage());
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    @Deprecated
    private ClusterReadyStatusEnum verifyLdapSecret() {
        try {
            String result = vaultSense.getLDAPPassword();
            return StringUtils.hasText(result) ? ClusterReadyStatusEnum.OK : ClusterReadyStatusEnum.ERROR;
        } catch (Exception ex) {
            log.error("Unable to verify LDAP secret due to {}", ex.getMessage());
            log.debug("Unable to verify LDAP secret", ex);
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    /**
     * Both SSO values must be present and contain non-whitespace text; a failure to read either
     * gives ERROR.
     */
    private ClusterReadyStatusEnum verifySsoSecret() {
        try {
            String resultUser = vaultSense.getSingleSignOnUser(true);
            String resultPassword = vaultSense.getSingleSignOnPassword(true);

            return (resultUser != null && resultPassword != null && StringUtils.hasText(String.valueOf(resultUser))
                    && StringUtils.hasText(String.valueOf(resultPassword))) ?
                    ClusterReadyStatusEnum.OK : ClusterReadyStatusEnum.ERROR;
        } catch (Exception ex) {
            log.error("Unable to verify sso secret due to {}", ex.getMessage());
            log.debug("Unable to verify sso secret", ex);
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    /**
     * Missing parameters or a null secret path throw inside the try and are reported as ERROR.
     */
    private ClusterReadyStatusEnum verifySecret(ClusterReadyModel processModel) {
        try {

            // The path is split at the last '/': "a/b/c" gives path "a/b" and name "c". A path
            // without '/' gives an empty path, so only the one-argument lookup can find it.
            String secretName = processModel.getParameters().getSecretPath()
                    .substring(processModel.getParameters().getSecretPath().lastIndexOf('/') + 1);

            String path = processModel.getParameters().getSecretPath()
                    .substring(0, Math.max(0, processModel.getParameters().getSecretPath().lastIndexOf('/')));

            boolean verifySecret = vaultSense.verifySecret(path, secretName);

            if(!verifySecret) {
                verifySecret = vaultSense.verifySecret(processModel.getParameters().getSecretPath());
            }

            return verifySecret  ? ClusterReadyStatusEnum.OK : ClusterReadyStatusEnum.ERROR;
        } catch (Exception e) {
            log.error("Unable to verify secret for {} due to {}", processModel.getName(), e.getMessage());
            log.debug("Unable to verify secret", e);
            return ClusterReadyStatusEnum.ERROR;
        }
    }

    /**
     * Classifies one deployment against the expected service, model and release. Without service
     * or model labels it returns a status with a null app, which verifyMarathonRunning discards. A
     * healthy app maps to OK and any other healthiness to RUNNING, and this holds only when the
     * release matches or none is expected. If release "2.3" is expected and the app reports "2.4",
     * or reports none, the result is WARNING.
     */
    private ClusterAppStatus verifyVersionedApp(DeployedService app, String serviceName, String model, String release) {

        if (app != null
                && app.getService() != null
                && app.getModel() != null
                && serviceName.equals(app.getService())) {

            if (model == null || model.equals(app.getModel())) {
                String appStatus = app.getHealthiness();
                ClusterReadyStatusEnum status = Healthiness.HEALTHY.toString().equals(appStatus)
                        ? ClusterReadyStatusEnum.OK : ClusterReadyStatusEnum.RUNNING;
                if (app.getRelease() != null && release != null) {
                    if (release.equals(app.getRelease())) {
                        return new ClusterAppStatus(app, status, null);
                    }
                    return new ClusterAppStatus(app, ClusterReadyStatusEnum.WARNING, "Version mismatch");
                } else if (release != null) {
                    return new ClusterAppStatus(app, ClusterReadyStatusEnum.WARNING,
                            "Version not found in deployed app");
                } else {
                    return new ClusterAppStatus(app, status, null);
                }
            }
            return new ClusterAppStatus(app, ClusterReadyStatusEnum.ERROR, "Model mismatch");
        }
        return new ClusterAppStatus(null, ClusterReadyStatusEnum.ERROR,
                "Service " + serviceName + " does not contain Acme labels");
    }

    /**
     * WARNING when the service has no universe package, or when no package matches the model, if
     * one is given, and the release. The release is compared as major.minor of the package's
     * semantic version, so package version "2.3.1" matches release "2.3" but not "2.3.1".
     */
    private ClusterDescriptorStatus descriptorMatchesUniverse(ClusterReadyModel verification,
                                                              Map<String, List<UniversePackageModel>> universe) {

        String verifyingService = verification.getParameters().getServiceName();
        String verifyingModel = verification.getParameters().getModel();
        String verifyingRelease = verification.getParameters().getRelease();

        if (!universe.containsKey(verifyingService)) {
            return new ClusterDescriptorStatus(
                    verifyingService, verifyingModel, verifyingRelease, ClusterReadyStatusEnum.WARNING);
        }

        List<UniversePackageModel> models = universe.get(verifyingService);
        return models.stream()
                .filter(model -> {
                    if (verification.getParameters().getModel() != null) {
                        return model.getModel().equals(verifyingModel);
                    }

                    return true;
                })
                .filter(model -> {
                    Version semVer = Version.valueOf(model.getVersion());
                    String release = semVer.getMajorVersion() + "." + semVer.getMinorVersion();
                    return release.equals(verifyingRelease);
                })
                .findFirst()
                .map(model -> new ClusterDescriptorStatus(verifyingService, verifyingModel, verifyingRelease,
                        ClusterReadyStatusEnum.OK))
                .orElse(new ClusterDescriptorStatus(verifyingService, verifyingModel, verifyingRelease,
                        ClusterReadyStatusEnum.WARNING));
    }

    private void applyRedirect(String deployServiceUrl, ClusterReadyModel processModel) {
        String actionUrl = processModel.getParameters().getActionUrl();

        if (!StringUtils.hasText(actionUrl)
                || (processModel.getAction() != ClusterReadyActionEnum.LINK && !actionUrl.contains(deployServiceUrl))) {
            processModel.getParameters().setActionUrl(deployServiceUrl.concat(actionUrl == null ? "" : actionUrl));
        }
    }

    /**
     * Recomputes every release immediately, so the PKI checks reflect the new value in the stored
     * reports.
     */
    public void setKeytabGenerationStatus(boolean status) {
        this.keytabGenerationOnline = status;
        refreshHealthStatuses();
    }

    /**
     * Runs the checks sequentially for each release that installerConfig lists, replacing each
     * stored report.
     */
    public void refreshHealthStatuses(){
        List<String> releases = installerConfig.getAvailableReleases();
        releases.forEach(release -> this.checkClusterStatus(release));
    }

    /**
     * Empty means no report has been computed for that key yet. With applyLocks the stored report
     * is left untouched, because locking works on a copy.
     */
    public Optional<HealthResponse> getHealthResponse(String version, boolean applyLocks) {
        if (!response.containsKey(version)) {
            return Optional.empty();
        }

        return Optional.ofNullable(response.get(version))
                .map(r -> applyLocks ? applyLocks(r) : r);
    }

    /**
     * Returns a new response holding a serialized deep copy of the schema, so the locks never leak
     * into the cached report. A response without a model, such as NOT_FOUND, is returned as is.
     */
    private HealthResponse applyLocks(HealthResponse healthResponse) {

        if (healthResponse.getModel() == null || healthResponse.getModel().getSchema() == null) {
            return healthResponse;
        }

        ClusterReadyModel[] cloneModels = SerializationUtils.clone(healthResponse.getModel().getSchema());

        // The list is in pre-order, each parent before its descendants. In the rules below, a
        // check counts as failing when its status is neither OK nor WARNING, so RUNNING, ERROR,
        // BLOCKED and null all count. The rules run in order because each later rule reads the
        // BLOCKED statuses set by the earlier ones.
        List<ClusterReadyModel> list = dfs(cloneModels).collect(Collectors.toList());

        // Rule 01: lock every failing mandatory leaf check except the first one
        list.stream()
                .filter(m -> m.getChildren() == null || m.getChildren().length == 0)
                .filter(m -> !m.isOptional())
                .filter(m -> !ClusterReadyStatusEnum.OK.equals(m.getStatus()))
                .filter(m -> !ClusterReadyStatusEnum.WARNING.equals(m.getStatus()))
                .skip(1)
                .forEach(this::lock);

        // Rule 02: lock failing optional leaf checks that come after the first failing leaf check
        list.stream()
                .filter(m -> m.getChildren() == null || m.getChildren().length == 0)
                .filter(m -> !ClusterReadyStatusEnum.OK.equals(m.getStatus()))
                .filter(m -> !ClusterReadyStatusEnum.WARNING.equals(m.getStatus()))
                .skip(1)
                .filter(ClusterReadyModel::isOptional)
                .forEach(this::lock);

        // Rule 03: lock parent if all children are locked or ok or warning and at least one child is locked
        ClusterReadyModel[] parents = list.stream()
                .filter(m -> m.getChildren() != null && m.getChildren().length > 0)
                .toArray(ClusterReadyModel[]::new);
        // Runs after the leaf rules, so a parent is locked only when a child was already locked
        // and none of its children is still failing unlocked.
        lockIfChildsAreLockedOrOkAndAtLeastOneChildIsLocked(parents);

        // Rule 04: lock optional top-level checks whose previous check is locked
        lockOptionalsIfPreviousChecksAreBlocked(cloneModels);

        // Rule 05: set the lock message on the first failing mandatory check that is not the last one
        list.stream()
                .filter(m -> !m.isOptional())
                .filter(m -> !ClusterReadyStatusEnum.OK.equals(m.getStatus()))
                .filter(m -> !ClusterReadyStatusEnum.WARNING.equals(m.getStatus()))
                .filter(m -> !m.getName().equals(list.stream().reduce((first, second) -> second).get().getName()))
                .findFirst()
                .ifPresent(this::setLockMessage);

        // The original HTTP status is kept. Only the schema content differs from the stored
        // report.
        ClusterReadySchema schema = new ClusterReadySchema();
        schema.setVersion(healthResponse.getModel().getVersion());
        schema.setSchema(cloneModels);

        return new HealthResponse(healthResponse.getStatus(), schema);
    }

    /**
     * Also clears the action, so a locked check offers nothing to run.
     */
    private void lock(ClusterReadyModel model) {
        model.setAction(null);
        model.setStatus(ClusterReadyStatusEnum.BLOCKED);
    }

    /**
     * For each parent, first recurses into its children that are themselves parents, and only then
     * tests the parent. A lock can therefore climb several levels, from grandchild to child to
     * grandparent, within one call. Parents at every depth are passed in, so inner ones may be
     * evaluated more than once; the outcome is the same each time.
     */
    private void lockIfChildsAreLockedOrOkAndAtLeastOneChildIsLocked(ClusterReadyModel[] parents) {
        Arrays.stream(parents)
                .map(p -> {
                    ClusterReadyModel[] toCheck = Arrays.stream(p.getChildren())
                            .filter(c -> c.getChildren() != null && c.getChildren().length>0)
                            .toArray(ClusterReadyModel[]::new);
                    lockIfChildsAreLockedOrOkAndAtLeastOneChildIsLocked(toCheck);
                    return p;
                })
                .filter(p -> Arrays.stream(p.getChildren()).allMatch(c -> ClusterReadyStatusEnum.BLOCKED.equals(c.getStatus())
                        || ClusterReadyStatusEnum.OK.equals(c.getStatus())
                        || ClusterReadyStatusEnum.WARNING.equals(c.getStatus())))
                .filter(p -> Arrays.stream(p.getChildren()).anyMatch(c -> ClusterReadyStatusEnum.BLOCKED.equals(c.getStatus())))
                .forEach(this::lock);
    }

    /**
     * Reads statuses that the loop itself may have just changed, so a lock spreads along
     * consecutive optional checks. For the order [mandatory BLOCKED, optional, optional], both
     * optional checks end BLOCKED. A mandatory check that is not blocked stops the spread. The
     * first element is compared with itself.
     */
    private void lockOptionalsIfPreviousChecksAreBlocked(ClusterReadyModel[] checks) {
        ClusterReadyModel previous = checks[0];
        for (int index = 0; index < checks.length; index++) {
            ClusterReadyModel model = checks[index];
            if (model.isOptional() && ClusterReadyStatusEnum.BLOCKED.equals(previous.getStatus())) {
                lock(model);
            }
            previous = model;
        }
    }

    /**
     * Creates parameters when the check has none, so the message can always be attached.
     */
    private void setLockMessage(ClusterReadyModel model) {
        final ClusterReadyParameterModel parameters;
        if (model.getParameters() != null) {
            parameters = model.getParameters();
        } else {
            parameters = new ClusterReadyParameterModel();
            model.setParameters(parameters);
        }
        parameters.setMessage("The remaining components deployment will be unlocked when this requisite is ready");
    }

    /**
     * Yields each model followed by all its descendants, depth-first in array order. This order is
     * what "first" and "previous" mean in the lock rules.
     */
    private Stream<ClusterReadyModel> dfs(ClusterReadyModel[] models) {
        return Arrays.stream(models)
                .flatMap(m -> {
                    if (m.getChildren() == null || m.getChildren().length == 0) {
                        return Stream.of(m);
                    } else {
                        return Stream.concat(Stream.of(m), dfs(m.getChildren()));
                    }
                });
    }

    /**
     * Orders app statuses from best to worst so that findFirst in verifyMarathonRunning returns
     * the most favourable deployment.
     */
    private static class ClusterAppStatusForVerifyComparator implements Comparator<ClusterAppStatus> {

        @Override
        public int compare(ClusterAppStatus s1, ClusterAppStatus s2) {
            return Integer.compare(toOrder(s1.getStatus()), toOrder(s2.getStatus()));
        }

        /**
         * Any status not listed, including null, falls into the catch-all case and sorts last at
         * 9999.
         */
        private int toOrder(ClusterReadyStatusEnum status) {
            return API.Match(status).of(
                    Case($(ClusterReadyStatusEnum.OK), 0),
                    Case($(ClusterReadyStatusEnum.RUNNING), 100),
                    Case($(ClusterReadyStatusEnum.WARNING), 200),
                    Case($(ClusterReadyStatusEnum.BLOCKED), 300),
                    Case($(ClusterReadyStatusEnum.ERROR), 400),
                    Case($(), 9999)
            );
        }
    }

}
