package com.branonor.tais.persistence.model.service.action;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

public class RestActionTest {

    @Test
    public void answerIsRightOnlyWhenItsStatusIsExpected() {
        RestTemplate client = new RestTemplate();
        MockRestServiceServer server = MockRestServiceServer.bindTo(client).build();
        server.expect(requestTo("http://host/groups/g1")).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(HttpStatus.NOT_FOUND));
        server.expect(requestTo("http://host/groups/g1")).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(HttpStatus.INTERNAL_SERVER_ERROR));

        RestAction action = new RestAction(HttpMethod.GET, "http://host/groups/g1", Arrays.asList(200, 404));
        action.setClient(client);

        ActionResponse notFound = action.execute();
        assertEquals(Integer.valueOf(404), notFound.getCode());
        assertTrue(notFound.getErrors().isEmpty());

        ActionResponse failed = action.execute();
        assertEquals(Integer.valueOf(500), failed.getCode());
        assertEquals(1, failed.getErrors().size());
        server.verify();
    }
}
