/*
 * Exposes GET /central/globals, which asks CentralConfService to refresh the central configuration
 * and answers 200 with the list of Concept objects the refresh returns.
 */
package com.branonor.tais.controller;

import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.service.CentralConfService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/central")
public class CentralController {

    private CentralConfService centralConfService;

    @Autowired
    public void setCentralConfService(CentralConfService centralConfService) {
        this.centralConfService = centralConfService;
    }

    @GetMapping("/globals")
    public ResponseEntity<List<Concept>> loadGlobalConfiguration() throws RestExchangeException {
        // A RestExchangeException from the refresh is not caught here; it leaves the handler, so
        // no 200 response is built.
        List<Concept> processed = centralConfService.refreshCentralConfiguration();
        return new ResponseEntity<>(processed, HttpStatus.OK);
    }

}
