package com.branonor.tais.service.model;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;

/**
 * Represents the data needed to manage the planner inside this application.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeContext {

    @NonNull
    private KieSession session;
    @NonNull
    private HashMap<String, KieContainer> containers;
}
