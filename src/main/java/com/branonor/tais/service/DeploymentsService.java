/*
 * Builds dashboard views of Marathon-run services by joining Marathon apps with the Mesos
 * frameworks and tasks that belong to them, and serves sandbox log paths and files for single
 * tasks. Each lookup starts from the Marathon running apps. It matches tasks of the Mesos
 * "marathon" framework by the reversed instance name, then finds the service's own framework by
 * label or by that name. Every task is converted through mesosTaskToDeployedTask, and actions come
 * from universe catalogue lookups. The sandbox methods list all tasks again, resolve the task's
 * directory on its agent, and call the agent files API with an admin token cookie.
 */
package com.branonor.tais.service;

import com.branonor.tais.controller.model.SandboxItem;
import com.branonor.tais.controller.model.deployments.DeployedApp;
import com.branonor.tais.controller.model.deployments.DeployedTask;
import com.branonor.tais.senses.config.oauth.RequestFactory;
import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;
import com.branonor.tais.senses.service.MarathonSense;
import com.branonor.tais.senses.service.MarathonUtils;
import com.branonor.tais.service.model.External;
import com.branonor.tais.service.model.ServiceHealthFilterEnum;
import com.branonor.tais.service.model.mesos.MesosApp;
import com.branonor.tais.service.model.mesos.MesosFile;
import com.branonor.tais.service.model.mesos.MesosSlave;
import com.branonor.tais.service.model.mesos.MesosTask;
import com.branonor.tais.service.model.mesos.TaskResources;
import com.branonor.tais.service.model.mesos.TaskStatus;
import com.branonor.tais.service.util.VersionUtils;

import io.vavr.API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import mesosphere.marathon.client.model.v2.VersionedApp;

import org.modelmapper.internal.util.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class DeploymentsService {

   private static final Logger log = LoggerFactory.getLogger(DeploymentsService.class);

   /**
    * Prefix for the Cookie header value; the admin token is appended directly after the equals
    * sign.
    */
   public static final String DCOS_ACS_AUTH_COOKIE = "dcos-acs-auth-cookie=";

   @Autowired
   private SingleSignOnTokenResolver singleSignOnTokenResolver;

   @Autowired
   private UniverseService universeService;

   /**
    * Used as the host part of the admin router URL that setExternalUrl builds.
    */
   @Value("${spring.dcos.cluster.id}")
   private String clusterId;

   /**
    * Base URL that getMesosFiles prepends to the agent files path.
    */
   @Value("${spring.mesos.agents-url:https://leader.mesos}")
   private String mesosAgentsUrl;

   private MarathonSense marathon;
   private MesosService mesos;

   @Autowired
   public void setMarathonSense(MarathonSense marathonSense) {
      this.marathon = marathonSense;
   }

   @Autowired
   public void setMesos(MesosService mesosService) {
      this.mesos = mesosService;
   }

   /**
    * Both flags filter on the same two fields: notInSaas keeps apps missing a model or a service
    * name, and saasOnly keeps apps that have both. With both flags true, no app can pass.
    */
   public List<DeployedApp> findDeployedApps(boolean saasOnly, boolean notInSaas, boolean includeOrphans) {
      return marathon.getRunningApps().stream()
            .map(app -> marathonAppToDeployedApp(app, includeOrphans))
            .filter(Optional::isPresent).map(Optional::get)
            .filter(app -> filterNotDeployedBySaaS(app, notInSaas))
            .filter(app -> filterDeployedBySaaS(app, saasOnly))
            .collect(Collectors.toList());
   }

   /**
    * page is 1-based. Filtering runs before pagination, so the page is cut from the filtered
    * tasks. totalTasks ends up holding the filtered count, because paginate overwrites the value
    * that filter set.
    */
   public Optional<DeployedApp> findDeployedApp(String instanceName, boolean includeOrphans , int page, int size, ServiceHealthFilterEnum filter) {
      Assert.isTrue(page > 0, "'page' must be positive");
      Assert.isTrue(size > 0, "'size' must be positive");
      Assert.notNull(filter, "'filter' must no be null");
      // An app that Marathon does not report as running, or one that cannot be converted, gives an
      // empty result.
      return marathon.getRunningApp(instanceName).map(m -> marathonAppToDeployedApp(m, includeOrphans).map(a ->{
         filter(a, filter);
         paginate(a, page, size);
         return a;
      })).orElse(Optional.empty());
   }

   /**
    * Results are flattened across all running apps, and this list is rebuilt on every call,
    * including each sandbox lookup.
    */
   public List<MesosTask> findMesosTasks(){
      return marathon.getRunningApps().stream()
            .flatMap(app -> marathonAppToMesosTasks(app).stream())
            .collect(Collectors.toList());
   }

   Optional<DeployedApp> marathonAppToDeployedApp(VersionedApp marathonApp) {
      return marathonAppToDeployedApp(marathonApp, false);
   }

   /**
    * Gathers running, completed and orphaned tasks of the "marathon" framework whose name matches
    * the app. The app's own framework is searched, with orphans included, only when at least one
    * such task exists. Its running, completed and orphaned tasks are then appended as well.
    */
   List<MesosTask> marathonAppToMesosTasks(VersionedApp marathonApp) {
      List<MesosTask> allTasks = new ArrayList<>();

      MesosApp marathon = mesos.findFrameworkByName("marathon").get();
      List<MesosTask> marathonTaskList = new ArrayList<>();
      marathonTaskList.addAll(marathon.getTasks());
      marathonTaskList.addAll(marathon.getCompleted());
      marathonTaskList.addAll(marathon.getOrphaned());

      List<MesosTask> marathonTasks = marathonTaskList
            .stream()
            .filter(app -> app.getName().equals(MarathonUtils.buildReversedInstanceName(marathonApp.getId())))
            .collect(Collectors.toList());

      allTasks.addAll(marathonTasks);

      if (!marathonTasks.isEmpty()){
         Optional<MesosApp> framework = mesos.findFrameworkByMarathonAppId(getFrameworkNameFromMarathonApp(marathonApp), true);

         if (framework.isPresent()) {
            allTasks.addAll(framework.get().getTasks());
            allTasks.addAll(framework.get().getCompleted());
            allTasks.addAll(framework.get().getOrphaned());
         }
      }

      return allTasks;
   }

   /**
    * Tasks the "marathon" framework runs under the app's reversed name are the service's scheduler
    * tasks. Running ones go to the front of the task list, and completed ones are appended as
    * unhealthy. If no framework is found for the app, a bare DeployedApp is built from the
    * Marathon labels only, with no Mesos tasks except these scheduler tasks.
    */
   Optional<DeployedApp> marathonAppToDeployedApp(VersionedApp marathonApp, boolean includeOrphans) {
      int healthy = MarathonSense.calculateHealthy(marathonApp);

      int status = MarathonSense.calculateStatus(marathonApp);

      Optional<MesosApp> marathon = mesos.findFrameworkByName("marathon");

      List<MesosTask> marathonSchedulerTask = new ArrayList<>();
      List<MesosTask> completedServices = new ArrayList<>();

      // If there is no "marathon" framework, both scheduler lists stay empty and no scheduler
      // tasks are merged.
      if (marathon.isPresent()) {
         marathonSchedulerTask = marathon.get().getTasks().stream()
               .filter(app -> app.getName().equals(MarathonUtils.buildReversedInstanceName(marathonApp.getId())))
               .collect(Collectors.toList());

         completedServices = marathon.get().getCompleted().stream()
                 .filter(app -> app.getName().equals(MarathonUtils.buildReversedInstanceName(marathonApp.getId())))
                 .collect(Collectors.toList());

      }

      // includeOrphans is passed to the framework lookup, so orphaned frameworks can also be
      // matched.
      Optional<MesosApp> mesosFramework = mesos.findFrameworkByMarathonAppId(getFrameworkNameFromMarathonApp(marathonApp), includeOrphans);

      Optional<DeployedApp> toReturn;


      if(mesosFramework.isPresent()) {

         toReturn = mesosAppToDeployedApp(marathonApp, mesosFramework.get());

      } else {
         DeployedApp app = new DeployedApp();

         app.setInstanceName(marathonApp.getId());

         app.setServiceName(getLabel("BRANONOR_SERVICE", marathonApp));
         app.setModel(getLabel("BRANONOR_SERVICE_MODEL", marathonApp));
         app.setVersion(getLabel("BRANONOR_SERVICE_VERSION", marathonApp));

         app.setStatus(status);
         app.setHealthy(healthy);
         // In this branch the healthy total comes from Marathon's own count, since no framework
         // tasks exist.
         app.setTotalHealthyTasks(marathonApp.getTasksHealthy());

         app.setActions(getSupportedActions(app));

         setExternalUrl(marathonApp, app);

         toReturn = Optional.of(app);
      }

      if (!marathonSchedulerTask.isEmpty() && toReturn.isPresent()) {
         DeployedApp deployedApp = toReturn.get();
         marathonSchedulerTask.forEach(marathonScheduler -> {
            DeployedTask task = mesosTaskToDeployedTask(marathonScheduler, healthy);
            task.setMarathonServiceName(marathonScheduler.getName());
            // Index 0 puts each scheduler task before the framework tasks. With several scheduler
            // tasks, the later ones end up first.
            deployedApp.addTask(task, 0);
            // Adds the scheduler task's resources to the app total. The total is reassigned from
            // the function's return value.
            deployedApp.setResources(increaseResources.apply(deployedApp.getResources(), marathonScheduler.getResources()));
            // Every task now in the list is counted as healthy, including the framework tasks
            // added before.
            deployedApp.setTotalHealthyTasks(deployedApp.getTotalTasks());
         });
      }

      if (!completedServices.isEmpty() && toReturn.isPresent()) {
         DeployedApp deployedApp = toReturn.get();
         completedServices.forEach(marathonSchedulerCompleted -> {
            DeployedTask task = mesosTaskToDeployedTask(marathonSchedulerCompleted, MarathonSense.UNHEALTHY);
            task.setMarathonServiceName(marathonSchedulerCompleted.getName());
            deployedApp.addTask(task);
         });
      }

      return toReturn;
   }

   /**
    * Running tasks get UNKNOWN health, and totalHealthyTasks is set to their count before
    * completed and orphaned tasks are appended. For example, 3 running plus 2 completed tasks
    * gives totalHealthyTasks 3 and 5 tasks in all. All tasks are tagged with the framework name.
    */
   public Optional<DeployedApp> mesosAppToDeployedApp(VersionedApp marathonApp, MesosApp mesosApp){
      String marathonAppId = marathonApp.getId();
      int healthy = MarathonSense.calculateHealthy(marathonApp);
      int status = MarathonSense.calculateStatus(marathonApp);
      DeployedApp app = new DeployedApp();
      app.setInstanceName(marathonAppId);

      app.addTasks(mesosApp.getTasks().stream().map(task -> mesosTaskToDeployedTask(task, MarathonSense.UNKNOWN))
            .map( task -> {
               task.setMarathonServiceName(mesosApp.getName());
               return task;
      }).collect(Collectors.toList()));
      app.setTotalHealthyTasks(app.getTotalTasks());

      List<DeployedTask> completed = getAllCompletedTasks(mesosApp);
      completed.stream().forEach(deployedTask -> deployedTask.setMarathonServiceName(mesosApp.getName()));
      app.addTasks(completed);

      List<DeployedTask> orphaned = getAllOrphanedTasks(mesosApp);
      orphaned.stream().forEach(deployedTask -> deployedTask.setMarathonServiceName(mesosApp.getName()));
      app.addTasks(orphaned);

      app.setServiceName(getLabel("BRANONOR_SERVICE", marathonApp));
      app.setModel(getLabel("BRANONOR_SERVICE_MODEL", marathonApp));
      app.setVersion(getLabel("BRANONOR_SERVICE_VERSION", marathonApp));
      app.setStatus(status);
      app.setHealthy(healthy);


      // Only running tasks add resources. The return value is dropped, so the sum relies on the
      // function changing app.getResources() in place; it adds nothing when that total is null.
      mesosApp.getTasks().forEach( task -> increaseResources.apply(app.getResources(), task.getResources()));

      // Actions must be set before setExternalUrl, which appends to this same list.
      app.setActions(getSupportedActions(app));

      setExternalUrl(marathonApp, app);

      return Optional.of(app);
   }

   private void setExternalUrl(VersionedApp marathonApp, DeployedApp app) {
      if (StringUtils.hasText(getLabel("DCOS_SERVICE_NAME", marathonApp)) &&
              StringUtils.hasText(getLabel("DCOS_SERVICE_SCHEME", marathonApp)) &&
              StringUtils.hasText(getLabel("DCOS_SERVICE_PORT_INDEX", marathonApp))) {

         List<String> actions = app.getActions();
         List<External> external = app.getExternal();
         External e = new External("adminrouter", "https://" + this.clusterId
                 + "/service/" + getLabel("DCOS_SERVICE_NAME", marathonApp));

         // "open_service" is added only for services the universe catalogue knows by name, model
         // and version.
         if (universeService.getService(app.getServiceName(), app.getModel(), app.getVersion()).isPresent())
            actions.add("open_service");

         app.setActions(actions);

         if (StringUtils.hasText(getLabel("DCOS_SERVICE_LANDING_PATH", marathonApp))) {
            e.setUrl(e.getUrl().concat("/").concat(getLabel("DCOS_SERVICE_LANDING_PATH", marathonApp)));
         }

         external.add(e);

         app.setExternal(external);

      }
   }

   /**
    * action is placed in the URL as the files endpoint name, for example "download" or "read". The
    * result looks like /agent/<slaveId>/files/<action>?path=<directory>/. Only the first task with
    * a matching id is used.
    */
   public Optional<String> getSandboxPath(String taskId, String action){
      return findMesosTasks().stream().filter(task -> task.getTaskId().equals(taskId))
            .map( task -> fillTaskDirectory(task))
            .map(task -> String.format("/agent/%s/files/%s?path=%s/", task.getSlaveId(), action, task.getDirectory()))
            .findFirst();
   }

   private MesosTask fillTaskDirectory(MesosTask task) {
      // If the agent reports no sandbox, the task keeps whatever directory it already had.
      Optional<String> sandbox = mesos.getSandbox(task.getSlaveId(), task.getFrameworkId(), task.getTaskId());
      if(sandbox.isPresent())
         task.setDirectory(sandbox.get());
      return task;
   }

   /**
    * Returns empty when no task has the id. For each stdout or stderr file, a download item and a
    * read item are built from the file's last path segment. The framework name is found by
    * matching the task's frameworkId among all frameworks.
    */
   public Optional<DeployedTask> getSandboxFiles(String taskId) {
      Optional<DeployedTask> answer = Optional.empty();

      Optional<MesosTask> mesosTask = findMesosTasks().stream().filter(	task -> task.getTaskId().equals(taskId))
              .map(task -> fillTaskDirectory(task))
              .findFirst();


      String path = "";
      if(mesosTask.isPresent()) {

         // This browse path is split apart again by getMesosFiles at the "?" and the last "=".
         path = String.format("/agent/%s/files/browse?path=%s", mesosTask.get().getSlaveId(), mesosTask.get().getDirectory());

         List<String> files = new ArrayList<>(Collections.<String>emptyList());

         List<SandboxItem> logs = new ArrayList<>(Collections.<SandboxItem>emptyList());

         List<MesosFile> mesosFiles = getMesosFiles(path);
         if(mesosFiles == null)
            return Optional.empty();
         mesosFiles.forEach(file -> {
            // Each getSandboxItem call lists all tasks and looks up the sandbox again, so the cost
            // grows with the number of files.
            getSandboxItem(taskId, file.getPath().substring(file.getPath().lastIndexOf('/') + 1), "download").ifPresent(logs::add);
            getSandboxItem(taskId, file.getPath().substring(file.getPath().lastIndexOf('/') + 1), "read").ifPresent(logs::add);
            String pathFile = file.getPath();
            files.add(pathFile.substring(pathFile.lastIndexOf('/') + 1));
         });

         // Health is UNKNOWN here because a single task fetched by id has no Marathon health
         // context.
         DeployedTask task = mesosTaskToDeployedTask(mesosTask.get(), MarathonSense.UNKNOWN);
         task.setLogs(logs);

         Optional<MesosApp> mesosApp = mesos.findFrameworks().stream().filter(framework -> framework.getFrameworkId().equals(mesosTask.get().getFrameworkId())).findFirst();
         if(mesosApp.isPresent())
            task.setMarathonServiceName(mesosApp.get().getName());

         return Optional.of(task);
      }
      return answer;
   }

   /**
    * The newest status is found by sorting timestamps in descending order with nulls last. The IP
    * is set only when a status exists, and falls back to the agent's hostname when the task has no
    * Calico IP. The host is resolved separately whenever a slave id is present.
    */
   public DeployedTask mesosTaskToDeployedTask(MesosTask mesosTask, int healthy){
      DeployedTask deployedTask = new DeployedTask();
      deployedTask.setName(mesosTask.getName());
      deployedTask.setState(mesosTask.getState());
      deployedTask.setResources(mesosTask.getResources());
      deployedTask.setHealthy(healthy);
      deployedTask.setId(mesosTask.getTaskId());

      if(mesosTask.getStatuses() != null) {
         Optional<TaskStatus> lastStatus = mesosTask.getStatuses()
                 .stream().sorted(Comparator.comparing(TaskStatus::getTimestamp,
                         Comparator.nullsLast(Comparator.reverseOrder())))
                 .findFirst();

         if (lastStatus.isPresent()) {
            deployedTask.setTimestamp(lastStatus.get().getTimestamp().getTime());
            deployedTask.setCalicoIP(mesosTask.getCalicoIP() != null ? mesosTask.getCalicoIP()
                    : mesos.findSlaveById(mesosTask.getSlaveId()).map(MesosSlave::getHostname).orElse(null));
         }
      }
      if(mesosTask.getSlaveId() != null) {
         Optional<MesosSlave> slave = mesos.findSlaveById(mesosTask.getSlaveId());
         if (slave.isPresent()) {
            deployedTask.setHost(slave.get().getHostname());
         }
      }
      return deployedTask;
   }

   /**
    * Returns null both when the app has no labels and when the key is absent.
    */
   private String getLabel(final String label, final VersionedApp app) {
      if (app.getLabels() != null && app.getLabels().containsKey(label)) {
         return app.getLabels().get(label);
      } else {
         return null;
      }
   }

   /**
    * An invalid version allows only "update". Otherwise, a service known to the universe gets
    * update and restart, plus stop when running, start when suspended, and upgrade when it has
    * more than one model. "delete" is always appended on the valid path. For example, a running
    * known service with 2 models gets update, restart, stop, upgrade, delete; an unknown service
    * gets only delete.
    */
   List<String> getSupportedActions(DeployedApp app) {
      List<String> actions = new ArrayList<>();

      if (!VersionUtils.isValid(app.getVersion())) {
         actions.add("update");
         return actions;
      }

      if (universeService.getService(app.getServiceName(), app.getModel(), app.getVersion()).isPresent()) {
         int existingModels = universeService.getModels(app.getServiceName()).size();

         actions.add("update");
         actions.add("restart");
         if (app.getStatus() == MarathonSense.STATUS_RUNNING) {
            actions.add("stop");
         }
         if (app.getStatus() == MarathonSense.STATUS_SUSPENDED) {
            actions.add("start");
         }
         if (existingModels > 1) {
            actions.add("upgrade");
         }
      }
      actions.add("delete");

      return actions;
   }


   private boolean filterDeployedBySaaS(DeployedApp app, boolean saasOnly) {
      return saasOnly ? app.getServiceName() != null && app.getModel() != null: true;
   }

   private boolean filterNotDeployedBySaaS(DeployedApp app, boolean notInSaas) {
      return notInSaas ? app.getModel() == null || app.getServiceName() == null : true;
   }

   /**
    * Completed tasks have their resources zeroed so they never count toward usage, and they are
    * forced to UNHEALTHY.
    */
   private List<DeployedTask> getAllCompletedTasks(MesosApp mesosApp) {
      if (mesosApp.getCompleted() != null) {
         return mesosApp.getCompleted().stream()
                 .map(task -> mesosTaskToDeployedTask(task, MarathonSense.UNHEALTHY))
                 .map(task -> {
                    task.setResources(new TaskResources(0.0, 0.0, 0.0, 0.0, null));
                    task.setHealthy(MarathonSense.UNHEALTHY);
                    return task;
                 })
                 .collect(Collectors.toList());
      } else {
         // This raw, untyped empty list is immutable, so callers must not add to it.
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Orphaned tasks likewise get zero resources, but keep UNKNOWN health.
    */
   private List<DeployedTask> getAllOrphanedTasks(MesosApp mesosApp) {
      if (mesosApp.getOrphaned() != null) {
         return mesosApp.getOrphaned().stream()
                 .map(task -> mesosTaskToDeployedTask(task, MarathonSense.UNKNOWN))
                 .map(task -> {
                    task.setResources(new TaskResources(0.0, 0.0, 0.0, 0.0, null));
                    task.setHealthy(MarathonSense.UNKNOWN);
                    return task;
                 })
                 .collect(Collectors.toList());
      } else {
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * The DCOS_PACKAGE_FRAMEWORK_NAME label takes precedence. The reversed instance name is the
    * same key used to match tasks of the "marathon" framework.
    */
   private String getFrameworkNameFromMarathonApp(VersionedApp app) {
      String frameworkName;

      if (app.getLabels() != null && app.getLabels().containsKey("DCOS_PACKAGE_FRAMEWORK_NAME")) {
         frameworkName = app.getLabels().get("DCOS_PACKAGE_FRAMEWORK_NAME");
      } else {
         frameworkName = MarathonUtils.buildReversedInstanceName(app.getId());
      }

      return frameworkName;
   }

   /**
    * Skips (page-1)*size tasks and keeps up to size. For example, page 3 with size 10 keeps tasks
    * 21 to 30. The long cast keeps the product from overflowing int.
    */
   private void paginate(DeployedApp app, int page, int size) {
      app.setTotalTasks(app.getTasks().size());
      app.setTasks(app.getTasks().stream().skip((long) (page-1) * size).limit(size).collect(Collectors.toList()));
   }

   /**
    * Since && binds tighter than ||, HEALTHY keeps tasks marked healthy, plus tasks of unknown
    * health whose state is TASK_RUNNING. UNHEALTHY keeps tasks marked unhealthy, plus
    * unknown-health tasks in any other state. Any other filter value removes every task.
    */
   private void filter(DeployedApp app, ServiceHealthFilterEnum filter) {
      app.setTotalTasks(app.getTasks().size());
      app.setTasks(app.getTasks().stream().filter(
         t -> API.Match(filter).of(
            API.Case(API.$(ServiceHealthFilterEnum.ALL), true),
            API.Case(API.$(ServiceHealthFilterEnum.HEALTHY), MarathonSense.HEALTHY == t.getHealthy() || MarathonSense.UNKNOWN == t.getHealthy() && t.getState().equals(MesosTask.Status.TASK_RUNNING.name())),
            API.Case(API.$(ServiceHealthFilterEnum.UNHEALTHY), MarathonSense.UNHEALTHY == t.getHealthy() || MarathonSense.UNKNOWN == t.getHealthy() && !t.getState().equals(MesosTask.Status.TASK_RUNNING.name())),
            API.Case(API.$(), false)
         )
      ).collect(Collectors.toList()));
   }

   /**
    * Adds each of cpus, disk, gpus and mem from partial into total in place and returns total. If
    * a total field is null, the partial value is copied; a null partial field leaves the total
    * unchanged. For example, cpus 1.5 plus 0.5 becomes 2.0. If either argument is null, total is
    * returned untouched.
    */
   BiFunction<TaskResources, TaskResources, TaskResources> increaseResources = (total, partial) -> {
      if(Objects.nonNull(partial) && Objects.nonNull(total)) {
         if (Objects.nonNull(partial.getCpus()) && Objects.nonNull(total.getCpus())) {
            total.setCpus(partial.getCpus() + total.getCpus());
         } else if (Objects.nonNull(partial.getCpus())) {
            total.setCpus(partial.getCpus());
         }

         if (Objects.nonNull(partial.getDisk()) && Objects.nonNull(total.getDisk())) {
            total.setDisk(partial.getDisk() + total.getDisk());
         } else if (Objects.nonNull(partial.getDisk())) {
            total.setDisk(partial.getDisk());
         }

         if (Objects.nonNull(partial.getGpus()) && Objects.nonNull(total.getGpus())) {
            total.setGpus(partial.getGpus() + total.getGpus());
         } else if (Objects.nonNull(partial.getGpus())) {
            total.setGpus(partial.getGpus());
         }

         if (Objects.nonNull(partial.getMem()) && Objects.nonNull(total.getMem())) {
            total.setMem(partial.getMem() + total.getMem());
         } else if (Objects.nonNull(partial.getMem())) {
            total.setMem(partial.getMem());
         }
      }

      return total;
   };

   /**
    * When the path contains a slash and mentions stdout or stderr, everything from the last slash
    * on is dropped. The final flag is true only for a non-empty name that contains a dot.
    */
   private Optional<SandboxItem> getSandboxItem(String id, String name, String action) {
      return getSandboxPath(id, action)
            .map(r -> new SandboxItem(name, action, r.contains("/") && (r.contains("stdout") || r.contains("stderr"))? r.substring(0, r.lastIndexOf("/")) : r, StringUtils.hasText(name) && name.contains(".")));
   }

   /**
    * For "/agent/S1/files/browse?path=/sbx", it requests the agents URL plus
    * "/agent/S1/files/browse" with path=/sbx. Only entries whose path mentions stderr or stdout
    * are kept. Any failure, including a path without "?", is logged and yields an empty list.
    */
   private List<MesosFile> getMesosFiles(String path) {
      List<MesosFile> mesosFiles = new ArrayList<>(Collections.<MesosFile>emptyList());

      try {
         HttpHeaders headers = new HttpHeaders();
         Optional<String> adminToken = singleSignOnTokenResolver.getAdminToken();

         //Add auth token to get files
         if (adminToken.isPresent())
            headers.set("Cookie", DCOS_ACS_AUTH_COOKIE + adminToken.get());

         headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
         // The client is built with the secure request factory, and a new one is created on each
         // call.
         RestTemplate rest = new RestTemplate(RequestFactory.getSecureRequestFactory());
         HttpEntity<String> request = new HttpEntity<>(null, headers);
         // Get sandbox files
         String url = this.mesosAgentsUrl;
         UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url + path.substring(0, path.indexOf("?")))
                 .queryParam("path", path.substring(path.lastIndexOf("=")+1));

         log.debug("Fetching mesos files from {}", builder.toUriString());

         ResponseEntity<List<MesosFile>> response = rest.exchange(
                 builder.toUriString(),
                 HttpMethod.GET, request,
                 new ParameterizedTypeReference<List<MesosFile>>()
                 {});

         mesosFiles.addAll(response.getBody().stream().filter(x->x.getPath().contains("stderr") || x.getPath().contains("stdout")).collect(Collectors.toList()));

         return mesosFiles;

      } catch (Exception e) {
         log.error("Unable to find mesos files for path {} due to {}", path, e.toString());
      }

      return Collections.emptyList();
   }

}
