package com.branonor.tais.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.github.zafarkhaja.semver.Version;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.config.exceptions.RuleCompilationException;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.service.model.PackageUnit;
import com.branonor.tais.service.model.RuleUnit;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.control.Either;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.drools.compiler.kproject.ReleaseIdImpl;
import org.kie.api.builder.ReleaseId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Service that loads, exports, patches and removes rule package units, all held by
 * KnowledgeConfig. Health statuses are refreshed only after a zip load succeeds.
 */
@Service
public class KnowledgeService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private InstallerService eosHealth;

    /**
     * Load a Zip-compressed file containing DRL rule files and a version.yml file
     * It returns an error if there is any error in the compilation
     *
     * @param file     the Zip-compressed file containing DRL rule files and a version.yml file
     * @param priority the priority of the file where lower priority means more priority
     * @return an either containing an error or the package unit's ReleaseId
     */
    public Either<ErrorConcept, ReleaseId> loadZipPackage(MultipartFile file, int priority) {
        return loadZipPackage(file, priority, null);
    }

    /**
     * Load a Zip-compressed file containing DRL rule files and a version.yml file
     * It returns an error if there is any error in the compilation. optional param overrideVersion
     * allows to override the version on the version.yml file
     *
     * @param file            the Zip-compressed file containing DRL rule files and a version.yml file
     * @param priority        the priority of the file where lower priority means more priority
     * @param overrideVersion (optional) the version to be used in case it is to be overriden
     * @return an either containing an error or the package unit's ReleaseId
     */
    public Either<ErrorConcept, ReleaseId> loadZipPackage(MultipartFile file, int priority, String overrideVersion) {
        // Every .drl entry is collected, at any depth in the archive. releaseId stays null until a
        // version.yml entry is read.
        List<RuleUnit> drls = new ArrayList<>();
        ReleaseId releaseId = null;
        try (ZipArchiveInputStream zipInputStream = (ZipArchiveInputStream) new ArchiveStreamFactory()
                .createArchiveInputStream("zip", file.getInputStream())) {
            ZipArchiveEntry entry;
            // The archive stream yields only the current entry's bytes, so the helpers below read
            // exactly one file per pass.
            while ((entry = (ZipArchiveEntry) zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // The suffix test is case-insensitive, so "Rules.DRL" counts. The stored name
                    // keeps its original case and path.
                    if (entry.getName().toLowerCase().endsWith(".drl")) {
                        drls.add(new RuleUnit(entry.getName(), processDrlFile(zipInputStream, entry)));
                    } else if (entry.getName().toLowerCase().endsWith("version.yml")) {
                        String metadata = processVersionFile(zipInputStream);
                        JsonNode jsonNode = new ObjectMapper(new YAMLFactory()).readTree(metadata);
                        String version;
                        // An override replaces only the version. groupId and artifactId still come
                        // from the file.
                        if (overrideVersion == null) {
                            // A missing path gives a missing node, whose asText is empty text
                            // rather than null.
                            version = jsonNode.at("/package/version").asText();
                        } else {
                            version = overrideVersion;
                        }
                        String groupId = jsonNode.at("/package/groupId").asText();
                        String artifactId = jsonNode.at("/package/artifactId").asText();

                        // A non-semver version aborts the whole load, even when DRL files were
                        // already read.
                        if (!VersionUtils.isValid(version)) {
                            return Either.left(
                                    new ErrorConcept(ErrorConcept.VERSION_ERROR,
                                            "Version is not semver compliant. Go to https://semver.org/ for further information"));
                        }
                        releaseId = new ReleaseIdImpl(groupId, artifactId, version);
                    }
                }
            }
        } catch (IOException | ArchiveException e) {
            logger.error("Unable to process the zip file", e);
            return Either.left(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Unable to unzip the package units"));
        }

        // At least one DRL file and a version file are both required. Either one missing gives the
        // same EMPTY_ZIP error.
        if (drls.isEmpty() || releaseId == null) {
            logger.error("Rules and/or version.yml was not found inside the zip file");
            return Either.left(new ErrorConcept(ErrorConcept.EMPTY_ZIP, "zip file is empty"));
        }

        // Only compilation and duplicate-key failures are mapped to error concepts. Any other
        // runtime exception propagates to the caller.
        try {
            PackageUnit packageUnit = new PackageUnit(releaseId, drls);
            knowledgeConfig.addPackageUnit(packageUnit, priority);
        } catch (RuleCompilationException e) {
            logger.error("There are rules that does not compile", e);
            return Either.left(
                    new ErrorConcept(ErrorConcept.NON_COMPILING_RULES, "There are rules that does not compile"));
        } catch (DuplicateKeyException e) {
            logger.error("There are rules duplicated", e);
            return Either.left(new ErrorConcept(ErrorConcept.PACKAGE_UNIT_ALREADY_EXIST_ERROR,
                    "There are rules duplicated"));
        }

        // Runs only after the package unit has been registered, so a failed load never triggers a
        // refresh.
        eosHealth.refreshHealthStatuses();

        return Either.right(releaseId);

    }

    /**
     * Get currently loaded release Ids
     *
     * @return a list containing the latest Release IDs
     */
    public List<ReleaseId> getCurrentReleaseIds() {
        return knowledgeConfig.getCurrentReleaseIds();
    }

    /**
     * Remove the package unit at requested index
     *
     * @param index the position of the package unit to be removed
     * @return a list containing the remaining Release IDs
     * @throws ArrayIndexOutOfBoundsException if the index is out of the package units' list range
     * @throws RuleCompilationException       if for some reason the set of rules could not be compiled
     */
    public List<ReleaseId> removePackageUnit(int index) throws ArrayIndexOutOfBoundsException, RuleCompilationException {
        // Release ids come back in the order of the remaining package units held by
        // KnowledgeConfig.
        return knowledgeConfig.removePackageUnit(index).stream().map(p -> p.getReleaseId())
                .collect(Collectors.toList());
    }

    /**
     * Request to create a zip containing all the loade DRL rules with their package units' path
     *
     * @return a ByteArrayOutputStream with the zip file.
     */
    public ByteArrayOutputStream zipFullKnowledgeBase() {
        // Any failure is logged and a zero-byte stream is returned instead of throwing.
        List<PackageUnit> packageUnits = knowledgeConfig.getPackageUnits();

        ByteArrayOutputStream zip_output;
        try {
            zip_output = new ByteArrayOutputStream();
            ArchiveOutputStream logical_zip = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.ZIP, zip_output);
            // Each putArchiveEntry closes the previous entry, so only the last one is still open
            // here. With no package units no entry is open, closeArchiveEntry throws, and the
            // result is zero bytes.
            updateZipWithPackageUnits(logical_zip, Optional.empty(), packageUnits);
            logical_zip.closeArchiveEntry();
            logical_zip.finish();
            logical_zip.close();
        } catch (Exception e) {
            logger.error("Unable to create zip package due to {}", e.getMessage());
            logger.debug("zipFullKnowledgeBase", e);
            zip_output = new ByteArrayOutputStream();
        }
        return zip_output;
    }

    /**
     * Write the package units to the zip archive
     *
     * @param logical_zip  Zip archive
     * @param folder       Name of the folder where to write the package units. If empty, write at the root level
     * @param packageUnits List of package units that will be written to the zip file
     * @throws IOException If an I/O error occurs while writing files to the zip
     */
    public void updateZipWithPackageUnits(ArchiveOutputStream logical_zip, Optional<String> folder,
                                          List<PackageUnit> packageUnits) throws IOException {
        for (PackageUnit packageUnit : packageUnits) {
            // Colons and dots become underscores, so "org.example:rules:1.2.0" gives the folder
            // "org_example_rules_1_2_0".
            String folderName = packageUnit.getReleaseId().toExternalForm().replaceAll(":", "_")
                    .replaceAll("\\.", "_");
            if (folder.isPresent()) {
                // The prefix is joined with no separator, so a folder meant as a directory must
                // end with "/".
                folderName = folder.get().concat(folderName);
            }
            for (RuleUnit rule : packageUnit.getRules()) {
                // Opening a new entry closes the previous one. The caller must close the last
                // entry and finish the archive.
                logical_zip.putArchiveEntry(new ZipArchiveEntry(folderName + "/" + rule.getName()));
                IOUtils.copy(new ByteArrayInputStream(rule.getContent().getBytes()), logical_zip);
            }
        }
    }

    /**
     * Request to create a zip containing the aggregated knowledge base (all DRL rules) merged
     * by release version
     *
     * @return a ByteArrayOutputStream with the zip file.
     */
    public ByteArrayOutputStream zipCompiledKnowledgeBase() {
        // Only units whose version is "base" or valid semver are merged. Units with other versions
        // are left out of this zip.
        Map<String, List<String>> orderedRules =
                knowledgeConfig.sortRulesByRelease(knowledgeConfig.getPackageUnits().stream()
                        .filter(pkg -> "base".equals(pkg.getReleaseId().getVersion()) ||
                                VersionUtils.isValid(pkg.getReleaseId().getVersion())).collect(Collectors.toList()));

        ByteArrayOutputStream zip_output;
        try {
            zip_output = new ByteArrayOutputStream();
            ArchiveOutputStream logical_zip = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.ZIP, zip_output);
            // Each map key becomes one "<key>.drl" entry holding that release's rules.
            for (Iterator<Map.Entry<String, List<String>>> iterator = orderedRules.entrySet().iterator(); iterator
                    .hasNext(); ) {
                Map.Entry<String, List<String>> versioned = iterator.next();
                List<String> rules = versioned.getValue();
                StringBuffer rulesBuffer = new StringBuffer();
                // A newline follows every rule, so rules "A" and "B" become "A\nB\n".
                rules.forEach(rule -> rulesBuffer.append(rule).append("\n"));
                logical_zip.putArchiveEntry(new ZipArchiveEntry(versioned.getKey() + ".drl"));
                IOUtils.copy(new ByteArrayInputStream(rulesBuffer.toString().getBytes()), logical_zip);
            }
            // As in zipFullKnowledgeBase, an empty rule map leaves no entry open, so the close
            // throws and zero bytes are returned.
            logical_zip.closeArchiveEntry();
            logical_zip.finish();
            logical_zip.close();
        } catch (Exception e) {
            logger.error("Unable to create zip package due to {}", e.getMessage());
            logger.debug("zipFullKnowledgeBase", e);
            zip_output = new ByteArrayOutputStream();
        }
        return zip_output;
    }

    /**
     * Request to obtain all the rules contained in the packageUnit mapping the index on the
     * ordered list of package units
     *
     * @param index integer to map the ordered list of package units
     * @return an optionally-wrapped String with the requested rules
     */
    public Optional<String> extractPackageUnitRules(int index) {
        // Only the upper bound is checked. A negative index reaches get and throws.
        if (knowledgeConfig.getPackageUnits().size() <= index) {
            return Optional.empty();
        }
        List<String> rules = knowledgeConfig.getPackageUnits().get(index).getRules().stream()
                .map(rule -> rule.getContent()).collect(Collectors.toList());
        StringBuffer rulesBuffer = new StringBuffer();
        rules.forEach(rule -> rulesBuffer.append(rule).append("\n"));
        return Optional.of(rulesBuffer.toString());
    }

    /**
     * Upload a package unit
     *
     * @param packageUnit the uploaded packaged unit decoded as an object
     * @throws RuleCompilationException if the version is not semver compliant or the package unit does not compile
     */
    public void uploadPackageUnit(PackageUnit packageUnit) throws RuleCompilationException {
        // The semver parser rejects the version by throwing. Any such failure is reported as a
        // RuleCompilationException.
        try {
            Version.valueOf(packageUnit.getReleaseId().getVersion());
        } catch (Exception e) {
            throw new RuleCompilationException("Version [" + packageUnit.getReleaseId().getVersion() +
                    "] is not semver compliant. Go to https://semver.org/ for further information");
        }
        // Uploaded units always get priority 0, where lower numbers mean more priority.
        knowledgeConfig.addPackageUnit(packageUnit, 0);
    }

    /**
     * Get unversioned package units (different from base)
     *
     * @return a list of package units whose version is not semver compliant
     */
    public List<PackageUnit> getUnversionedPackageUnits() {
        // Only the unit whose full id is exactly "com.branonor.tais:core:base" is excluded. Every
        // other non-semver unit is returned.
        return knowledgeConfig.getPackageUnits().stream()
                .filter(pkg -> (!"com.branonor.tais:core:base".equals(pkg.getReleaseId().toExternalForm())))
                .filter(pkg -> !VersionUtils.isValid(pkg.getReleaseId().getVersion())).collect(Collectors.toList());
    }

    /**
     * Patch version for unversioned package units (different from base)
     *
     * @param groupId    groupId
     * @param artifactId artifactId
     * @param oldVersion oldVersion
     * @param newVersion newVersion
     * @param priority   priority of the package unit
     * @return the (optional) error concept if the patch has not been performed
     */
    public Optional<ErrorConcept> patchPackageUnitWithoutVersion(String groupId, String artifactId, String oldVersion, String newVersion,
                                                                 int priority) {

        List<PackageUnit> packageUnits = knowledgeConfig.getPackageUnits();

        // newVersion is validated before any lookup. oldVersion is matched as an exact string, not
        // as semver.
        if (VersionUtils.isValid(newVersion)) {

            // Null units are skipped, and only the first unit matching group, artifact and old
            // version is patched.
            Optional<PackageUnit> toPatch = packageUnits.stream()
                    .filter(Objects::nonNull)
                    .filter(unit -> artifactId.equals(unit.getReleaseId().getArtifactId()))
                    .filter(unit -> groupId.equals(unit.getReleaseId().getGroupId()))
                    .filter(unit -> oldVersion.equals(unit.getReleaseId().getVersion())).findFirst();

            if (toPatch.isPresent()) {

                PackageUnit unitToDelete = toPatch.get();
                PackageUnit unitToAdd = new PackageUnit();
                // Properties are copied onto a new instance, so only the copy receives the new
                // release id.
                BeanUtils.copyProperties(unitToDelete, unitToAdd);

                try {
                    unitToAdd.setReleaseId(new ReleaseIdImpl(groupId, artifactId, newVersion));
                    // The new unit is added before the old one is removed, so a failed add leaves
                    // the original unit loaded.
                    knowledgeConfig.addPackageUnit(unitToAdd, priority);
                    knowledgeConfig.removePackageUnit(unitToDelete);
                    return Optional.empty();
                } catch (DuplicateKeyException e) {
                    logger.error("Unable to patch version {} for packageUnit {} due to {}", newVersion, unitToDelete,
                            e.getMessage());
                    return Optional.of(new ErrorConcept(ErrorConcept.PACKAGE_UNIT_ALREADY_EXIST_ERROR,
                            "Unable to patch PackageUnit due to " + e.getMessage()));
                } catch (Exception e) {
                    logger.error("Unable to patch version {} for packageUnit {} due to {}", newVersion, unitToDelete,
                            e.getMessage());
                    return Optional.of(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                            "Unable to patch PackageUnit due to " + e.getMessage()));
                }

            } else {
                logger.error("Patching to version {} failed because PackageUnit {}:{}:{} does not exist", newVersion, groupId,
                        artifactId, oldVersion);
                return Optional.of(new ErrorConcept(ErrorConcept.NOT_FOUND_ERROR,
                        "PackageUnit with version " + oldVersion + " not found"));
            }
        } else {
            return Optional.of(new ErrorConcept(ErrorConcept.VERSION_ERROR,
                    "Version " + newVersion + " is not semver compliant"));
        }
    }

    /**
     * Reads the rest of the current entry as UTF-8. The entry is used only for logging.
     */
    private String processDrlFile(ArchiveInputStream zipInputStream, ArchiveEntry entry) throws IOException {
        logger.info("Processing [{}]", entry.getName());
        return IOUtils.toString(zipInputStream, "UTF-8");

    }

    /**
     * Reads the rest of the current entry as UTF-8.
     */
    private String processVersionFile(ArchiveInputStream zipInputStream) throws IOException {
        logger.info("Processing [{}]", "version.yml");
        return IOUtils.toString(zipInputStream, "UTF-8");
    }

}
