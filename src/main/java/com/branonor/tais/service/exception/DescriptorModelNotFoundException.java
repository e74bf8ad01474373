package com.branonor.tais.service.exception;

/**
 * Descriptor model not found exception.
 */
public class DescriptorModelNotFoundException extends RuntimeException {

    /**
     * Keep this value fixed so previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Only serviceName and model are kept; unlike the other descriptor exceptions, there is no
     * version.
     */
    private final String serviceName;
    private final String model;

    /**
     * Model for serviceName not found.
     *
     * @param serviceName serviceName.
     * @param model model.
     */
    public DescriptorModelNotFoundException(String serviceName, String model) {
        // Without a message argument, getMessage returns null. Handlers must rely on serviceName
        // and model.
        this.serviceName = serviceName;
        this.model = model;
    }

    /**
     * Model for serviceName not found.
     *
     * @param message message.
     * @param cause cause.
     * @param serviceName serviceName.
     * @param model model.
     */
    public DescriptorModelNotFoundException(String message, Throwable cause, String serviceName, String model) {
        super(message, cause);
        this.serviceName = serviceName;
        this.model = model;
    }

    /**
     * Model for serviceName not found.
     *
     * @param message message.
     * @param serviceName serviceName.
     * @param model model.
     */
    public DescriptorModelNotFoundException(String message, String serviceName, String model) {
        super(message);
        this.serviceName = serviceName;
        this.model = model;
    }

    /**
     * Model for serviceName not found.
     *
     * @param cause cause.
     * @param serviceName serviceName.
     * @param model model.
     */
    public DescriptorModelNotFoundException(Throwable cause, String serviceName, String model) {
        super(cause);
        this.serviceName = serviceName;
        this.model = model;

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
}
