package com.branonor.tais;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Base of the tests that run the whole program (profile dev, as the README run) against the
 * stand-in hosts; every subclass shares this one application context.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = DeployApi.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class StandInsContextTest {

    @Autowired
    protected TestRestTemplate rest;
}
