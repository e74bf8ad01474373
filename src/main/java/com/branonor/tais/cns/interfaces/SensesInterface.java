package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Callbacks are grouped per nerve in a HashMap. A null nerve is a valid key, and it is the only
 * value a Void nerve can take.
 */
public abstract class SensesInterface<N, C extends Callback> {

    private HashMap<N, List<C>> registered = new HashMap<>();

    /**
     * Subscribe to a nerve
     * @param nerve an object representing a nerve
     * @param callback the callback
     * @return uuid of the callback
     */
    public synchronized UUID subscribe(N nerve, C callback) {

        // The nerve's list is created on first use. The same callback subscribed twice is stored
        // twice under one UUID.
        if (!registered.containsKey(nerve)){

            registered.put(nerve, new ArrayList<>());
        }

        List<C> callbacksForNerve = registered.get(nerve);

        callbacksForNerve.add(callback);

        return callback.getUuid();

    }

    /**
     * Unsubscribe from a nerve given the callback uuid
     * @param callbackUUID the callback uuid
     * @return true if something was removed
     */
    public synchronized boolean unsubscribe(UUID callbackUUID) {

        Set<Map.Entry<N, List<C>>> allNerves = registered.entrySet();

        Iterator<Map.Entry<N, List<C>>> nervesIterator = allNerves.iterator();

        while (nervesIterator.hasNext()){

            Map.Entry<N, List<C>> next = nervesIterator.next();

            List<C> callbacks = next.getValue();

            Iterator<C> callbackIterator = callbacks.iterator();

            while (callbackIterator.hasNext()) {

                C callback = callbackIterator.next();

                // Stops at the first match, so a doubly subscribed callback needs two calls. A
                // nerve whose list becomes empty stays in the map.
                if (callback.getUuid().equals(callbackUUID)){
                    callbackIterator.remove();
                    return true;
                }

            }

        }

        return false;
    }

    /**
     * Inspect all callbacks registered to a nerve
     * @param nerve the nerve to inspect
     * @return a list of callbacks
     */
    public synchronized List<C> inspect(N nerve){

        if (registered.containsKey(nerve)) {
            // Returns a copy, so a dispatch walking it is not broken by a subscribe meanwhile. The
            // empty fallback list cannot be modified.
            return new ArrayList<>(registered.get(nerve));
        }

        return Collections.emptyList();
    }

    /**
     * Inspect all callbacks registered to all nerves
     * @return a list of callbacks
     */
    public synchronized List<C> inspect(){

        // Copies every nerve's callbacks into a new list. The order across nerves follows HashMap
        // iteration.
        return registered.values().stream()
                .flatMap(callbacks -> callbacks.stream())
                .collect(Collectors.toList());

    }




}
