/*
 * Checks the Link header that PaginationHeadersProvider builds for a paged answer. The tests pass
 * the request, the current page, the page count and the page size, and they expect either an
 * Optional header string or an empty Optional.
 */
package com.branonor.tais.controller.hateoas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The Link header of a paged answer: relative links that keep the request's other parameters and
 * replace p and s.
 */
public class PaginationHeadersProviderTest {

    private final PaginationHeadersProvider provider = new PaginationHeadersProvider();

    /**
     * Puts the same three values in both the raw query string and the parameter map, so the
     * request agrees with itself whichever of the two is read.
     */
    private static MockHttpServletRequest request(int page, int size) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/deployments/service");
        request.setQueryString("instanceName=/grp/app&p=" + page + "&s=" + size);
        request.addParameter("instanceName", "/grp/app");
        request.addParameter("p", String.valueOf(page));
        request.addParameter("s", String.valueOf(size));
        return request;
    }

    @Test
    public void middlePageLinksToNextPrevFirstAndLast() {
        // Page 2 of 3 with size 20 gives next p=3, prev p=1, first p=1 and last p=3. The entries
        // come in that order, joined by ", ". The slash inside instanceName stays unencoded.
        assertEquals("</deployments/service?instanceName=/grp/app&p=3&s=20>; rel=\"next\", "
                        + "</deployments/service?instanceName=/grp/app&p=1&s=20>; rel=\"prev\", "
                        + "</deployments/service?instanceName=/grp/app&p=1&s=20>; rel=\"first\", "
                        + "</deployments/service?instanceName=/grp/app&p=3&s=20>; rel=\"last\"",
                provider.generateLinkHeader(request(2, 20), 2, 3, 20).get());
    }

    @Test
    public void lastPageLinksOnlyBackAndSinglePageHasNoHeader() {
        // On the last page (3 of 3) there is no next or last, only prev p=2 and first p=1.
        assertEquals("</deployments/service?instanceName=/grp/app&p=2&s=5>; rel=\"prev\", "
                        + "</deployments/service?instanceName=/grp/app&p=1&s=5>; rel=\"first\"",
                provider.generateLinkHeader(request(3, 5), 3, 3, 5).get());
        // A single page (1 of 1) gives an empty Optional, so no header is produced.
        assertFalse(provider.generateLinkHeader(request(1, 20), 1, 1, 20).isPresent());
    }
}
