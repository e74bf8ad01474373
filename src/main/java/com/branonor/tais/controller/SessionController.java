/*
 * Reports and stops the deploy sessions held by SessionScheduler under /session.
 */
package com.branonor.tais.controller;

import com.branonor.tais.concurrency.DeploySession;
import com.branonor.tais.schedulers.SessionScheduler;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/session")
public class SessionController {

    @Autowired
    private SessionScheduler deployScheduler;

    @GetMapping(value = "/all")
    @ResponseBody
    public ResponseEntity<List<DeploySession>> getActiveSessions() {
        // Returns the scheduler's list of running sessions as given, with 200 even when it is
        // empty.
        return new ResponseEntity<>(deployScheduler.getRunningSessions(), HttpStatus.OK);
    }

    @DeleteMapping(value = "/{uuid}")
    public ResponseEntity deleteActiveSession(@PathVariable String uuid) {
        // The uuid text is passed to stop without parsing; true answers 202 Accepted with no body,
        // false answers 404.
        boolean success = this.deployScheduler.stop(uuid);
        if (success) {
            return ResponseEntity.accepted().build();
        } else {
            return ResponseEntity.notFound().build();
        }
    }

}
