/*
 * Base for persisted model objects whose identifier is computed from the object's own class and
 * fields rather than stored as input. Jackson writes the concrete class name into a "typeClass"
 * property so a subclass can be read back from JSON, and skips JSON properties it does not know.
 * getUuid rebuilds the id on every call from the class name's capitals, the optional parent and
 * the values of fields marked with ID along the class hierarchy. It then caches the result in the
 * uuid field.
 */
package com.branonor.tais.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.CLASS,
  include = JsonTypeInfo.As.PROPERTY,
  property = "typeClass"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Concept implements Serializable {

    private String parent;
    private String uuid;
    /**
     * New instances start as READY until a caller sets another state.
     */
    private ConceptState state = ConceptState.READY;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public ConceptState getState() {
        return state;
    }

    public void setState(ConceptState state) {
        this.state = state;
    }

    /**
     * Example for a ServiceDeployment with no parent and serviceId "/team/My App": "SD" becomes
     * "sd", then "sd-/team/My App" is built; Concept and Object add nothing; the final replace and
     * lowercase give "sd--team-my-app".
     */
    public String getUuid() {
        String type = this.getClass().getTypeName();
        // The last dot-separated piece is the simple class name, so the prefix depends on the
        // concrete subclass.
        String[] packages = type.split("\\.");

        // Prefix built from the upper-case letters of the simple class name
        String uuid = packages[packages.length - 1].replaceAll("[a-z]", "").toLowerCase();

        if (this.parent != null) {
            uuid = uuid.concat("-").concat(this.parent);
        }

        Class clazz = getClass();

        // Walks from the concrete class up to Object, so ID fields of the subclass come before
        // those declared in its ancestors.
        while (clazz != null) {
            String generatedUuid = generateUuid(clazz);

            // Classes with no non-null ID values return "" and are skipped, so no stray dash is
            // added.
            if (!generatedUuid.isEmpty()) {
                uuid = uuid.concat("-").concat(generatedUuid);
            }

            clazz = clazz.getSuperclass();
        }

        // Also stores the result in the uuid field as a side effect of reading it.
        this.uuid = uuid.replaceAll(" ", "-").replaceAll("/", "-").toLowerCase();

        return this.uuid;
    }


    /**
     * Reads only the fields this exact class declares that carry ID, through reflection. Values
     * that are null, or that cannot be read, are dropped. The rest are turned into strings and
     * joined with dashes. Their order follows getDeclaredFields.
     */
    private String generateUuid(Class clazz) {
        List<String> annotatedIds = Arrays.stream(clazz.getDeclaredFields())
                .filter(field -> field.getDeclaredAnnotations() != null)
                .filter(field -> {
                    for (Annotation annotation : field.getDeclaredAnnotations()) {
                        if (ID.class.isAssignableFrom(annotation.annotationType())) {
                            return true;
                        }
                    }
                    return false;
                })
                .map(field -> {
                    field.setAccessible(true);
                    try {
                        return field.get(this);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                })
                .filter(value -> value != null)
                .map(value -> String.valueOf(value))
                .collect(Collectors.toList());

        return fromNullable(annotatedIds);
    }

    public abstract String describe();

    /**
     * Joins the non-null entries with "-": ["a", null, "b"] first gives "a-b-", and the trailing
     * dash is then cut to give "a-b". An empty list gives "".
     */
    public String fromNullable(List<String> params) {
        String formatted = "";

        for (String param : params) {
            formatted = formatted.concat((param != null) ? param.concat("-") : "");
        }

        if (!formatted.isEmpty()) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }

        return formatted;
    }

}
