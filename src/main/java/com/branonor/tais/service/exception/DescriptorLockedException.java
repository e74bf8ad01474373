package com.branonor.tais.service.exception;

/**
 * Descriptor cannot be changed.
 */
public class DescriptorLockedException extends RuntimeException {

    /**
     * serviceName, model and version identify the locked descriptor. They are set by every
     * constructor and never change afterwards.
     */
    private final String serviceName;
    private final String model;
    private final String version;

    /**
     * Descriptor for serviceName, model and version is locked.
     *
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorLockedException(String serviceName, String model, String version) {
        // Without a message argument, getMessage returns null. Handlers must read the three fields
        // to report which descriptor is locked. Because the class is unchecked, it propagates
        // without throws clauses.
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Constructors with message and cause.
     *
     * @param message message.
     * @param cause cause.
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorLockedException(String message, Throwable cause, String serviceName, String model, String version) {
        super(message, cause);
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Constructors with message.
     *
     * @param message message.
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorLockedException(String message, String serviceName, String model, String version) {
        super(message);
        this.serviceName = serviceName;
        this.model = model;
        this.version = version;
    }

    /**
     * Constructors with cause.
     *
     * @param cause cause.
     * @param serviceName serviceName.
     * @param model model.
     * @param version version.
     */
    public DescriptorLockedException(Throwable cause, String serviceName, String model, String version) {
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
