/*
 * Lets a client list and remove the callbacks subscribed on Senses for MarathonSenseInterface, the
 * only interface these endpoints touch.
 */
package com.branonor.tais.controller;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.cns.Senses;
import com.branonor.tais.cns.interfaces.MarathonSenseInterface;
import com.branonor.tais.cns.nerves.MarathonNerves;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/senses")
public class SensesController {

    @Autowired
    private Senses senses;

    @GetMapping("/callbacks")
    public ResponseEntity listCallbacks(@RequestParam(required = false) String nerve) {

        if (nerve != null) {
            // MarathonNerves.valueOf needs the exact constant name, case included; an unknown name
            // throws IllegalArgumentException, which this method does not catch.
            return new ResponseEntity<>(senses.inspect(MarathonSenseInterface.class, MarathonNerves.valueOf(nerve)), HttpStatus.OK);
        }
        return new ResponseEntity<>(senses.inspect(MarathonSenseInterface.class), HttpStatus.OK);
    }

    @DeleteMapping("/callback/{uuid}")
    public ResponseEntity removeCallback(@PathVariable String uuid) {
        // A malformed uuid makes UUID.fromString throw before unsubscribe runs; otherwise the body
        // is whatever unsubscribe returns, with 200.
        return new ResponseEntity<>(senses.unsubscribe(MarathonSenseInterface.class, UUID.fromString(uuid)), HttpStatus.OK);
    }

    @DeleteMapping("/callbacks")
    public ResponseEntity removeCallbacks() {
        // Reads the current list first, then unsubscribes each entry by its UUID, so callbacks
        // subscribed after the read stay in place; the answer is 200 with no body even when the
        // list was empty.
        List<Callback> callbacks = senses.inspect(MarathonSenseInterface.class);
        for (Callback callback : callbacks) {
            senses.unsubscribe(MarathonSenseInterface.class, callback.getUuid());
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
