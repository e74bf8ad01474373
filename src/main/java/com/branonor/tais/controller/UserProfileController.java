/*
 * Returns the logged-in user's profile to callers that hold the ROLE_USER authority. The profile
 * comes from ProfileHelper, and three of its fields go into a small JSON object: the cn value
 * under "name", plus "uid" and "tenant".
 */
package com.branonor.tais.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.sso.filter.UserProfile;
import com.branonor.tais.helpers.ProfileHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller to get information about logged user
 */
@RestController
@RequestMapping("/user")
public class UserProfileController {


    @Autowired
    private ProfileHelper profileHelper;


    /**
     * Service to load user profile
     * @return the response entity with information about user
     */
    @GetMapping(value="/profile")
    @PreAuthorize("hasAuthority(T(com.branonor.tais.security.Authorities).ROLE_USER)")
    public ResponseEntity<String> loadUserProfile(HttpServletRequest servletRequest) throws IOException {

        // The profile comes from the helper, not from anything read off the servlet request passed
        // in.
        UserProfile userProfile = profileHelper.getUserProfile();

        ObjectNode out = JsonNodeFactory.instance.objectNode();
        out.set("name", JsonNodeFactory.instance.textNode(userProfile.getCn()));
        out.set("uid", JsonNodeFactory.instance.textNode(userProfile.getUid()));
        out.set("tenant", JsonNodeFactory.instance.textNode(userProfile.getTenant()));

        // A fresh ObjectMapper with default settings writes the object to a string, returned with
        // 200.
        return new ResponseEntity(new ObjectMapper().writeValueAsString(out), HttpStatus.OK);

    }


}
