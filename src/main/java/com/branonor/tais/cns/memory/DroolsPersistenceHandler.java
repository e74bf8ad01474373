package com.branonor.tais.cns.memory;

import com.branonor.tais.persistence.model.Persistable;

import java.util.List;
import java.util.Optional;

import org.kie.api.event.rule.ObjectDeletedEvent;
import org.kie.api.event.rule.ObjectInsertedEvent;
import org.kie.api.event.rule.ObjectUpdatedEvent;
import org.kie.api.event.rule.RuleRuntimeEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drools working memory event listener.
 * Persistence working in this approach is passive.
 * <br><br><pre>
 * Usage example:
 * <code>
 *     <br>MemoryAdapter memoryAdapter = new XXXMemoryAdapter();
 *     <br>KnowledgeBase kBase = KnowledgeBaseFactory.newKnowledgeBase(kbconf);
 *     <br>kBase.addKnowledgePackages(builder.getKnowledgePackages());
 *     <br>KnowledgeSession knowledgeSession = kBase.newKnowledgeSession();
 *     <br>DroolsPersistenceHandler eventListener = new DroolsPersistenceHandler(memoryAdapter);
 *     <br>((StatefulKnowledgeSession)knowledgeSession).addEventListener(eventListener);
 * </code>
 * </pre>
 */
public class DroolsPersistenceHandler implements RuleRuntimeEventListener {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private MemoryAdapter memory;
    /**
     * Left null by the one-argument constructor. Null or empty means every fact type passes
     * isCompatibleType.
     */
    private List<Class<? extends Persistable>> typesToPersist;


    /**
     * Constructor with memory adapter. All types are allowed.
     * @param memory
     */
    public DroolsPersistenceHandler(MemoryAdapter memory) {
        // No type filter is set here, so inserted, updated and deleted facts of any type reach the
        // persistence calls.
        this.memory = memory;
    }

    /**
     * Constructor with memory adapter and type filter.
     * @param memory
     * @param typesToPersist
     */
    public DroolsPersistenceHandler(MemoryAdapter memory, List<Class<? extends Persistable>> typesToPersist) {
        this.memory = memory;
        this.typesToPersist = typesToPersist;
    }


    /**
     * Intercepting message received for persisting.
     * @param objectInsertedEvent
     */
    @Override
    public void objectInserted(ObjectInsertedEvent objectInsertedEvent) {
        Object object =objectInsertedEvent.getObject();
        // The type filter runs before the Persistable check. With no filter, non-Persistable facts
        // get through and are only logged at debug level.
        if(isCompatibleType(object)) {
            doSave(object);
        }
    }

    /**
     * Intercepting message received for persisting.
     * @param objectUpdatedEvent
     */
    @Override
    public void objectUpdated(ObjectUpdatedEvent objectUpdatedEvent) {
        Object object = objectUpdatedEvent.getObject();
        if(isCompatibleType(object)) {
            doUpdate(object);
        }
    }

    /**
     * Intercepting message received for persisting.
     * @param objectRetractedEvent
     */
    @Override
    public void objectDeleted(ObjectDeletedEvent objectRetractedEvent) {
        // A deletion event carries the fact through getOldObject, which is its state before
        // retraction.
        Object object = objectRetractedEvent.getOldObject();
        if(isCompatibleType(object)) {
            doDelete(object);
        }
    }



    /**
     * The id returned by the adapter is discarded by objectInserted. A non-Persistable object
     * yields an empty result.
     */
    private Optional<String> doSave(Object object){
        if (object instanceof Persistable) {
            return memory.save((Persistable) object);
        } else {
            logger.debug("Object {} does not implement Persistable", object.getClass());
        }
        return Optional.empty();
    }

    private Optional<String> doUpdate(Object object){
        if (object instanceof Persistable) {
            return memory.update((Persistable)object);
        } else {
            logger.debug("Object {} does not implement Persistable", object.getClass());
        }
        return Optional.empty();
    }

    private void doDelete(Object object){
        if (object instanceof Persistable){
            memory.delete((Persistable) object);
        } else {
            logger.debug("Object {} does not implement Persistable", object.getClass());
        }
    }

    /**
     * Method to check if an object type matches any of the elements of the list of typesToPersist.
     * In the case of this list is null or empty return true for any inserted type.
     * @param objectToInsert
     * @return
     */
    private boolean isCompatibleType(Object objectToInsert){
        if (typesToPersist == null || typesToPersist.isEmpty()) {
            return true;
        } else {
            // isAssignableFrom also matches subclasses, so listing Persistable itself accepts
            // every implementation.
            return typesToPersist.stream().filter(type-> type.isAssignableFrom(objectToInsert.getClass())).findFirst().isPresent();
        }
    }
}
