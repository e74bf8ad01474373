/*
 * Exposes REST endpoints under /knowledge for storing and looking up Concept facts in the universe
 * rules session, and for managing the package units of rules held by KnowledgeService. Concept
 * endpoints go straight to KnowledgeRepository, using the KieSession that
 * KnowledgeConfig.universeSession() supplies on each call. Package endpoints delegate to
 * KnowledgeService and turn its ErrorConcept codes or exceptions into HTTP statuses. Each
 * successful change to the package units (patch, delete, create, upload) is followed by
 * universeService.invalidateUniverseCache(), and only after the service reports success. The
 * download endpoints return zipped bytes with an attachment header.
 */
package com.branonor.tais.controller;

import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.config.exceptions.RuleCompilationException;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.service.KnowledgeService;
import com.branonor.tais.service.UniverseService;
import com.branonor.tais.service.exception.SemVerCompliantException;
import com.branonor.tais.service.model.PackageUnit;
import com.branonor.tais.service.model.RuleUnit;
import com.branonor.tais.service.util.UniverseUtils;
import com.branonor.tais.service.util.VersionUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.vavr.control.Either;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.appformer.maven.support.AFReleaseId;
import org.drools.compiler.kproject.ReleaseIdImpl;
import org.hibernate.validator.constraints.NotBlank;
import org.kie.api.builder.ReleaseId;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Validated
@RestController
@RequestMapping("/knowledge")
public class KnowledgeController {

   private final Logger logger = LoggerFactory.getLogger(getClass());

   /**
    * Reads and writes Concept facts in whichever KieSession is passed to it on each call.
    */
   @Autowired
   private KnowledgeRepository knowledgeRepository;

   @Autowired
   private KnowledgeService knowledgeService;

   /**
    * Supplies the universe KieSession as an Optional; the handlers here call get() on it directly.
    */
   @Autowired
   private KnowledgeConfig knowledgeConfig;

   @Autowired
   private UniverseService universeService;

   @PutMapping(value = "/memorize", consumes = "application/json")
   public ResponseEntity memorizeConcept(@RequestBody Concept element) {
      // The whole request-body Concept goes to update. If the session Optional is empty, get()
      // throws NoSuchElementException, which is not caught here; otherwise the answer is 200 with
      // no body.
      knowledgeRepository.update(knowledgeConfig.universeSession().get(), element);
      return new ResponseEntity(HttpStatus.OK);
   }

   @GetMapping(value = "/recall", produces = "application/json")
   public ResponseEntity<Concept> recallConcept(@RequestParam @NotBlank String uuid) {
      try {
         Optional<KieSession> session = knowledgeConfig.universeSession();
         // The query receives the UTF-8 URL-encoded uuid rather than the raw one, e.g. "a b" is
         // passed as "a+b".
         List<Concept> elements = (List<Concept>) knowledgeRepository.query(session.get(), "conceptByUuid",
               URLEncoder.encode(uuid, "UTF-8"));

         // When several Concepts match, only the first is returned; a null or empty result gives
         // 404.
         if (elements != null && !elements.isEmpty()) {
            return new ResponseEntity(elements.get(0), HttpStatus.OK);
         } else {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
         }
      } catch (Exception e) {
         // Any failure, including an empty session Optional or UnsupportedEncodingException from
         // the encoder, becomes a bare 500 with no body.
         return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   @PatchMapping(value = "/base/version")
   public ResponseEntity patchKnowledgeWithoutValidVersion(@RequestParam @NotBlank String groupId,
         @RequestParam @NotBlank String artifactId, @RequestParam @NotBlank String oldVersion,
         @RequestParam @NotBlank String newVersion, @RequestParam @NotNull Integer priority) {

      // The service signals success with an empty Optional and failure with an ErrorConcept whose
      // code picks the status below.
      Optional<ErrorConcept> errorConcept = knowledgeService.patchPackageUnitWithoutVersion(groupId, artifactId, oldVersion, newVersion,
            priority);

      // The universe cache is invalidated only on success, so a failed patch leaves the cached
      // universe untouched.
      if (!errorConcept.isPresent()) {
         // Everything went ok
         universeService.invalidateUniverseCache();
         return new ResponseEntity(HttpStatus.OK);
      } else {
         // Code mapping: NOT_FOUND_ERROR gives 404, VERSION_ERROR gives 400,
         // PACKAGE_UNIT_ALREADY_EXIST_ERROR gives 409, and any other code gives 500. The
         // ErrorConcept is returned as the body in every case.
         if (errorConcept.get().getCode() == ErrorConcept.NOT_FOUND_ERROR) {
            return new ResponseEntity(errorConcept.get(), HttpStatus.NOT_FOUND);
         } else if (errorConcept.get().getCode() == ErrorConcept.VERSION_ERROR) {
            return new ResponseEntity(errorConcept.get(), HttpStatus.BAD_REQUEST);
         } else if (errorConcept.get().getCode() == ErrorConcept.PACKAGE_UNIT_ALREADY_EXIST_ERROR) {
            return new ResponseEntity(errorConcept.get(), HttpStatus.CONFLICT);
         } else {
            return new ResponseEntity(errorConcept.get(), HttpStatus.INTERNAL_SERVER_ERROR);
         }
      }
   }

   @GetMapping(value = "/base")
   public ResponseEntity<List<String>> readKnowledgeBase(@RequestParam(required = false) Boolean unversioned) {
      // A missing flag counts as false, so by default the current release ids are listed rather
      // than the unversioned package units.
      unversioned = (unversioned == null) ? false : unversioned;
      List<String> currentPackageVersions;
      if (!unversioned) {
         // Each release id is rendered in external form, group:artifact:version, e.g.
         // "com.example:rules:1.0.0".
         currentPackageVersions = knowledgeService.getCurrentReleaseIds().stream().map(AFReleaseId::toExternalForm)
               .collect(Collectors.toList());
      } else {
         currentPackageVersions = knowledgeService.getUnversionedPackageUnits().stream().map(PackageUnit::getReleaseId)
               .map(AFReleaseId::toExternalForm).collect(Collectors.toList());
      }

      // An empty list gives 404 instead of 200 with an empty array.
      if (!currentPackageVersions.isEmpty()) {
         return new ResponseEntity(currentPackageVersions, HttpStatus.OK);
      }

      return new ResponseEntity(HttpStatus.NOT_FOUND);
   }

   @DeleteMapping(value = "/base/{index}")
   public ResponseEntity deleteKnowledgeBase(@PathVariable @NotNull @Min(0) Integer index) {
      try {
         List<ReleaseId> packages = knowledgeService.removePackageUnit(index);
         // The list of ReleaseIds returned by the service becomes the response body. An empty list
         // means 404, and in that case the cache is not invalidated.
         if (!packages.isEmpty()) {
            universeService.invalidateUniverseCache();
            return new ResponseEntity(packages, HttpStatus.OK);
         } else {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         return new ResponseEntity("Index [" + index + "] not found in package units", HttpStatus.NOT_FOUND);
      } catch (RuleCompilationException e) {
         return new ResponseEntity(e.getMessage(), HttpStatus.BAD_REQUEST);
      }
   }

   @GetMapping(value = "/base/{index}", produces = "text/plain")
   public ResponseEntity readKnowledgeBase(@PathVariable @NotNull Integer index) {
      try {
         Optional<String> rules = knowledgeService.extractPackageUnitRules(index);
         if (rules.isPresent()) {
            return new ResponseEntity(rules.get(), HttpStatus.OK);
         }
         return new ResponseEntity(HttpStatus.NOT_FOUND);
      } catch (IndexOutOfBoundsException e) {
         return new ResponseEntity("Index [" + index + "] not found in package units", HttpStatus.BAD_REQUEST);
      }
   }

   @PutMapping(value = "/base", consumes = "text/plain")
   public ResponseEntity createNewKnowledgeBase(@RequestParam @NotBlank String groupId,
         @RequestParam @NotBlank String artifactId, @RequestParam @NotBlank String version,
         @RequestBody @NotBlank String rules) {
      try {

         // The version is checked first, so a malformed version throws SemVerCompliantException
         // before anything is uploaded or invalidated.
         VersionUtils.checkVersionFormat(version);

         // The request body becomes a single RuleUnit named after the current epoch milliseconds,
         // e.g. "1700000000000.drl".
         final PackageUnit toCompile = new PackageUnit(new ReleaseIdImpl(groupId, artifactId, version),
               Arrays.asList(new RuleUnit(System.currentTimeMillis() + ".drl", rules)));
         knowledgeService.uploadPackageUnit(toCompile);
         universeService.invalidateUniverseCache();
         return ResponseEntity.ok().build();
      } catch (RuleCompilationException e) {
         return new ResponseEntity<>(
               new ErrorConcept(ErrorConcept.NON_COMPILING_RULES, e.getMessage()), HttpStatus.BAD_REQUEST);
      } catch (SemVerCompliantException e) {
         return new ResponseEntity<>(new ErrorConcept(ErrorConcept.VERSION_ERROR, e.getMessage()),
               HttpStatus.BAD_REQUEST);
      }
   }

   @ApiOperation(value = "Upload package units with drools rules")
   @PostMapping(value = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
   public ResponseEntity uploadKnowledgeBase(@RequestParam(value = "file") @NotNull MultipartFile file,
         @RequestParam @ApiParam(value = "Priority for the package (0 is the highest)", required = true) @NotNull Integer priority,
         @ApiParam(value = "Overrides version inside the package") @RequestParam(required = false) String version) {
      // Only zip uploads are processed; anything else falls through to the 400 "Package must be
      // zip" answer below.
      if (UniverseUtils.isZipFile(file)) {
         // The optional version is passed through to override the package's own. Right carries the
         // loaded ReleaseId, and Left carries the ErrorConcept describing the failure.
         Either<ErrorConcept, ReleaseId> releaseId = knowledgeService.loadZipPackage(file, priority, version);
         if (releaseId.isRight()) {
            universeService.invalidateUniverseCache();
            return new ResponseEntity(releaseId.get(), HttpStatus.OK);
         } else {
            ErrorConcept error = releaseId.getLeft();
            // VERSION_ERROR, EMPTY_ZIP, GENERAL_ERROR and NON_COMPILING_RULES are all treated as
            // client errors (400). An existing package unit gives 409, and any other code gives
            // 500.
            if (error.getCode() == ErrorConcept.VERSION_ERROR ||
                  error.getCode() == ErrorConcept.EMPTY_ZIP ||
                  error.getCode() == ErrorConcept.GENERAL_ERROR ||
                  error.getCode() == ErrorConcept.NON_COMPILING_RULES) {

               return new ResponseEntity(error, HttpStatus.BAD_REQUEST);

            } else if (error.getCode() == ErrorConcept.PACKAGE_UNIT_ALREADY_EXIST_ERROR) {
               return new ResponseEntity(error, HttpStatus.CONFLICT);
            } else {
               return new ResponseEntity(error, HttpStatus.INTERNAL_SERVER_ERROR);
            }
         }

      }
      return new ResponseEntity<>("Package must be zip", HttpStatus.BAD_REQUEST);
   }

   @GetMapping(value = "/download/all", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
   public byte[] downloadFullKnowledgeBase(HttpServletResponse response) {
      // The whole zip is built in memory and copied out as a byte array. The header is set before
      // the body is returned, so the client saves the content under the given file name.
      ByteArrayOutputStream outputStream = knowledgeService.zipFullKnowledgeBase();
      response.setHeader("Content-Disposition", "attachment; filename=\"saas-complete-rules.zip\"");
      return outputStream.toByteArray();
   }

   @GetMapping(value = "/download/compiled", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
   public byte[] downloadCompiledKnowledgeBase(HttpServletResponse response) {
      // Same as the full download, but the zip comes from the compiled knowledge base and is saved
      // under a different file name.
      ByteArrayOutputStream outputStream = knowledgeService.zipCompiledKnowledgeBase();
      response.setHeader("Content-Disposition", "attachment; filename=\"saas-compiled-rules.zip\"");
      return outputStream.toByteArray();
   }

}
