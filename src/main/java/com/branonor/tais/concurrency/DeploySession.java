/*
 * Holds the state of one deployment run, which is executed as a Callable that returns its errors:
 * identity, names, version, status and an error list filled through addError. The constructor asks
 * the knowledge config for a rules session for the given version and falls back to the default
 * session when that version is unknown. The session is kept only when a subclass lists persistable
 * classes in persistables(). Status changes go through notifyStatus, which stops changing once a
 * forced stop is recorded, and interrupt destroys and drops the rules session. Sessions compare
 * equal by their random uuid alone.
 */
package com.branonor.tais.concurrency;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.Persistable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class DeploySession implements Callable<List<ErrorConcept>> {

	private static final Logger log = LoggerFactory.getLogger(DeploySession.class);
	private String uuid;
	private String instanceName;
	private String serviceName;
	private String model;
	private SessionStatus status;
	private Long startup;
	private String version;
	protected List<ErrorConcept> errors;

	@JsonIgnore protected KieSession session;
	@JsonIgnore private KnowledgeConfig knowledgeConfig;

	public enum Status {
		EXECUTING_PREREQUISITES, PREPARING_DEPLOYMENT, GENERATING_SECRETS, DEPLOYING, FORCED_STOP, FINISHED_ERRORS,
		FINISHED_OK, UNKNOWN;

	}

	public DeploySession() {
	}

	public DeploySession(KnowledgeConfig knowledge, String serviceName, String model, String version,
						 String instanceName) throws InstantiationException {
		Optional<KieSession> session = knowledge.deploySession(version, listToArray(persistables()));
		if (!session.isPresent()) {
			log.warn("Version " + version + " not found for current knowledge base");
			session = knowledge.getDefaultSession(listToArray(persistables()));
		}
		// With the base persistables() returning an empty list, no session is stored and the field
		// stays null, so a subclass must override persistables() to get one.
		if (persistables() != null && !persistables().isEmpty()) {
			this.session = session.get();
		}
		this.knowledgeConfig = knowledge;
		this.uuid = UUID.randomUUID().toString();
		this.startup = System.currentTimeMillis();
		this.errors = new ArrayList<>();
		this.serviceName = serviceName;
		this.model = model;
		this.instanceName = instanceName;
		this.version = version;
	}

	public List<Class<? extends Persistable>> persistables() {
		return Collections.emptyList();
	}

	public SessionStatus notifyStatus(Status status) {
		// Once FORCED_STOP is recorded, later calls return it unchanged, so no later step can
		// overwrite a stop.
		if (this.status != null && Status.FORCED_STOP.name().equals(this.status.label)) {
			return this.status;
		}
		// The numeric status is the enum ordinal; for example, DEPLOYING gives 3.
		this.status = SessionStatus.from(status.ordinal(), status.name());
		return this.status;
	}

	public SessionStatus getStatus() {
		return this.status == null ? notifyStatus(Status.UNKNOWN) : this.status;
	}

	public void addError(ErrorConcept error) {
		this.errors.add(error);
	}

	public void interrupt() {
		try {
			session.destroy();
		} catch (Exception e) {
			// ignore
		} finally {
			session = null;
		}
	}

	private Class<? extends Persistable>[] listToArray(
			List<Class<? extends Persistable>> persistables) {
		Class<? extends Persistable>[] array = new Class[persistables.size()];
		for (int i = 0; i < persistables.size(); i++) {
			array[i] = persistables.get(i);
		}
		return array;
	}

	@Override
	protected void finalize() throws Throwable {
		this.interrupt();
		super.finalize();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DeploySession that = (DeploySession) o;
		return uuid.equals(that.uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
}
