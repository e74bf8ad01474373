/*
 * Runs RestAction and the Gosec actions against a MockRestServiceServer bound to the RestTemplate
 * each action is given. The server answers the expected requests in the order they were declared,
 * and verify fails if any of them was not made.
 */
package com.branonor.tais.persistence.model.service.action;

import com.branonor.tais.actions.GosecGroupsAction;
import com.branonor.tais.actions.GosecUsersAction;
import com.branonor.tais.actions.SDLRestAction;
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
        // Binding intercepts the template's requests, so nothing leaves the process.
        MockRestServiceServer server = MockRestServiceServer.bindTo(client).build();
        server.expect(requestTo("http://host/groups/g1")).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(HttpStatus.NOT_FOUND));
        server.expect(requestTo("http://host/groups/g1")).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(HttpStatus.INTERNAL_SERVER_ERROR));

        // Both 200 and 404 count as expected answers.
        RestAction action = new RestAction(HttpMethod.GET, "http://host/groups/g1", Arrays.asList(200, 404));
        action.setClient(client);

        // The 404 comes back as the response code with no errors, even though RestTemplate by
        // default throws on a 4xx.
        ActionResponse notFound = action.execute();
        assertEquals(Integer.valueOf(404), notFound.getCode());
        assertTrue(notFound.getErrors().isEmpty());

        // The 500 is not in the expected list, so the code is kept and exactly one error is
        // recorded.
        ActionResponse failed = action.execute();
        assertEquals(Integer.valueOf(500), failed.getCode());
        assertEquals(1, failed.getErrors().size());
        server.verify();
    }

    @Test
    public void gosecUsersAndGroupsSkipAnEntryOfNoKnownShape() {
        RestTemplate client = new RestTemplate();
        MockRestServiceServer server = MockRestServiceServer.bindTo(client).build();
        server.expect(requestTo("http://host/users")).andExpect(method(HttpMethod.POST))
                .andRespond(withStatus(HttpStatus.CREATED));
        server.expect(requestTo("http://host/groups/g1")).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(HttpStatus.NOT_FOUND));
        server.expect(requestTo("http://host/groups")).andExpect(method(HttpMethod.POST))
                .andRespond(withStatus(HttpStatus.CREATED));

        GosecUsersAction users = new GosecUsersAction();
        // The first entry uses the key "nmae", which is not a known field, so it is skipped; only
        // one user POST is expected.
        users.setUsers(Arrays.asList("GosecUser(nmae 'u0')", "GosecUser(id 'u1', name 'User 1')"));
        GosecGroupsAction groups = new GosecGroupsAction();
        // The g0 entry is skipped in the same way. For g1, the GET answers 404, and then a POST to
        // /groups creates the group.
        groups.setGroups(Arrays.asList("GosecGroup(nmae 'g0')", "GosecGroup(id 'g1', name 'Group 1')"));
        for (SDLRestAction action : Arrays.asList(users, groups)) {
            // Prefixes each action's own path with the host, giving the /users and /groups URLs
            // expected above.
            action.setPath("http://host" + action.getPath());
            action.setClient(client);
            // Each action reports 200 for its whole run, even though the server answered 201 and
            // 404.
            assertEquals(Integer.valueOf(200), action.execute().getCode());
        }
        server.verify();
    }
}
