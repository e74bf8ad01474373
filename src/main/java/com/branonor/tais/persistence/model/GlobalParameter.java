/*
 * Parameter that holds its own value, an optional path and an auto-learning flag that defaults to
 * true. It describes itself by its name.
 */
package com.branonor.tais.persistence.model;

public class GlobalParameter extends Parameter {

    private String path;
    private Object value;
    private boolean autoLearning = true;

    public GlobalParameter() {
    }

    public GlobalParameter(String name, Object value) {
        setName(name);
        this.value = value;
    }

    /**
     * Copies name, type, value and title from another parameter; path and autoLearning keep their
     * defaults.
     */
    public GlobalParameter(Parameter parameter) {
        super();
        setName(parameter.getName());
        setType(parameter.getType());
        setValue(parameter.getValue());
        setTitle(parameter.getTitle());
    }

    /**
     * The first slash of the path is removed, the remaining slashes become dots, and the result
     * prefixes the name. For example, path "/a/b" with name "x" gives name "a.b.x". The path field
     * still keeps "/a/b".
     */
    @Deprecated
    public GlobalParameter(String path, String name, Object value) {
        this.path = path;
        if (path != null && path.length() > 0) {
            path = path.replaceFirst("/", "");
            setName(path.replaceAll("/", ".") + "." + name);
        } else {
            setName(name);
        }
        this.value = value;
    }

    @Deprecated
    public GlobalParameter(String path, String name, Object value, boolean autoLearning) {
        // Builds the name and value through the three-argument constructor, then overrides the
        // default auto-learning flag.
        this(path, name, value);
        this.autoLearning = autoLearning;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String describe() {
        return getName();
    }

    public boolean isAutoLearning() {
        return autoLearning;
    }

    public void setAutoLearning(boolean autoLearning) {
        this.autoLearning = autoLearning;
    }
}
