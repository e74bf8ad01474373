package com.branonor.tais.service.exception;

/**
 * Descriptor already registered.
 */
public class DescriptorConflictException extends RuntimeException {

    /**
     * Keep this value fixed. Changing it stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -1825973518874941009L;

    /**
     * serviceName, model and version identify the conflicting descriptor. They are set by every
     * constructor and never change afterwards.
     */
    private final String serviceName;
    private final String model;
    private final String version;

    /**
     * Descriptor for serviceName, model and version already exists.
     *
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorConflictException(String serviceName, String model, String version) {
        // Without a message argument, getMessage returns null. Handlers must read the three fields
        // to describe the conflict. Because the class is unchecked, it propagates without throws
        // clauses.
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Descriptor serviceName, model and version already exists because message and cause.
     *
     * @param message message.
     * @param cause cause.
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorConflictException(String message, Throwable cause, String serviceName, String model, String version) {
        super(message, cause);
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Descriptor for serviceName, model and version already exists because message.
     *
     * @param message message.
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorConflictException(String message, String serviceName, String model, String version) {
        super(message);
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Descriptor for serviceName, model and version already exists because cause.
     *
     * @param cause cause.
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorConflictException(Throwable cause, String serviceName, String model, String version) {
        super(cause);
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;

    }

    /**
     * Returns serviceName.
     *
     * @return ID of the service when generates the exception.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns model.
     *
     * @return model of the service.
     */
    public String getModel() {
        return model;
    }

    /**
     * Returns version.
     *
     * @return version of the model.
     */
    public String getVersion() {
        return version;
    }
}
