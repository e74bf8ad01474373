package com.branonor.tais.cns.memory;

import com.branonor.tais.persistence.model.Persistable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.reflections.Reflections;

/**
 * CNS working memory adapter for persistence.
 */
public interface MemoryAdapter {

    /**
     * Interface fields are implicitly static and final. This one scanner, limited to the
     * com.branonor.tais package prefix, is built once and shared by every implementation.
     */
    Reflections reflections = new Reflections("com.branonor.tais");

    /**
     * Being static, this single list is shared by all implementations and instances. Only the
     * reference is final; its contents can change.
     */
    ArrayList<String> errors = new ArrayList<>();

    /**
     * It performs a save operation for the specified object.
     * @param object
     * @return
     */
    Optional<String> save(Persistable object);

    /**
     * It performs a save operation for the specified object and id.
     * @param id
     * @param object
     * @return
     */
    Optional<String> save(String id, Persistable object);

    /**
     * It performs an update operation for existing or new object.
     * @param object
     * @return
     */
    Optional<String> update(Persistable object);

    /**
     *  It performs an update operation for the given id and object.
     * @param id
     * @param object
     * @return
     */
    Optional<String> update(String id, Persistable object);

    /**
     * It makes a delete operation of the specified object.
     * @param object
     */
    void delete(Persistable object);


    /**
     * It erases the whole collection from storage.
     * @param tClass to truncate.
     */
    void truncate(Class<? extends Persistable> tClass);

    /**
     * Given an optional list of constraints, it performs a filtered searched on storage for Persistable Objects.
     * @param constraints
     * @return
     */
    List<Persistable> load(Class<? extends Persistable>... constraints);

    /**
     *
     * @param tClass is the type of Persistent objects to retrieve.
     * @return a typed list of persistent objects
     */
    <T extends Persistable>  List<T> loadOf(Class<T> tClass);

    /**
     * Fetches all possible persistent object types.
     * @return
     */
    default List<Class<? extends Persistable>> findPersistentTypes() {
        // Only subtypes visible to the shared scanner, under com.branonor.tais, are returned. Types
        // in other packages are never found.
        return reflections.getSubTypesOf(Persistable.class).stream().collect(Collectors.toList());

    }

    /**
     * Indicates if persistence layer is alive.
     */
    boolean isAlive();

    /**
     * It flushes the errors found until now.
     */
    void flushErrors();


}
