/*
 * Turns the current request into a host-less URI builder, then derives next, prev, first and last
 * page links by replacing the p and s query parameters, and joins the link entries into one
 * comma-separated header value. Pages are 1-based: the first link always points at p=1 and the
 * last at p=totalPages. One builder is reused for every link, which works because each construct
 * method overwrites both p and s before building. An empty Optional means no link applies, for
 * example when there is only a single page.
 */
package com.branonor.tais.controller.hateoas;

import com.branonor.tais.controller.util.LinkUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds the pagination "Link" header (next, prev, first, last) for the current request.
 */
@Component
public class PaginationHeadersProvider {

    /**
     * Query parameter names for the page number and page size; any incoming values for them are
     * overwritten in every generated link.
     */
    private static final String PAGE_PARAM = "p";
    private static final String SIZE_PARAM = "s";

    /**
     * Example: page=3, totalPages=5, pageSize=20 gives next p=4, prev p=2, first p=1 and last p=5,
     * each with s=20, in that order.
     */
    public Optional<String> generateLinkHeader(HttpServletRequest request, int page, int totalPages, int pageSize) {
        UriComponentsBuilder uriBuilder = toUriBuilder(request);
        List<String> linksHeaders = new LinkedList<>();

        if(hasNextPage(page, totalPages)) {
            String uriForNextPage = constructNextPageUri(uriBuilder, page, pageSize);
            linksHeaders.add(LinkUtil.createLinkHeader(uriForNextPage, "next"));
        }
        if(hasPreviousPage(page)) {
            String uriForPrevPage = constructPrevPageUri(uriBuilder, page, pageSize);
            linksHeaders.add(LinkUtil.createLinkHeader(uriForPrevPage, "prev"));
        }
        if(hasFirstPage(page)) {
            String uriForFirstPage = constructFirstPageUri(uriBuilder, pageSize);
            linksHeaders.add(LinkUtil.createLinkHeader(uriForFirstPage, "first"));
        }
        if(hasLastPage(page, totalPages)) {
            String uriForLastPage = constructLastPageUri(uriBuilder, totalPages, pageSize);
            linksHeaders.add(LinkUtil.createLinkHeader(uriForLastPage, "last"));
        }

        if(!linksHeaders.isEmpty())
            return Optional.of(StringUtils.join(linksHeaders, ", "));

        return Optional.empty();
    }

    private UriComponentsBuilder toUriBuilder(HttpServletRequest request) {
        UriComponentsBuilder uriBuilder = ServletUriComponentsBuilder.fromRequest(request);

        // Copies every request parameter with all its values onto the builder, so filters and
        // other parameters survive into the page links.
        uriBuilder.queryParams((MultiValueMap) request.getParameterMap().entrySet().stream().collect(
                LinkedMultiValueMap::new,
                (m, e) -> m.put(e.getKey(), Arrays.asList(e.getValue())),
                (m1, m2) -> m1.putAll(m2)));

        // Clearing scheme, user info, host and port leaves a path-and-query URI relative to the
        // server.
        uriBuilder.scheme(null);
        uriBuilder.userInfo(null);
        uriBuilder.host(null);
        uriBuilder.port(-1); // reset port

        return uriBuilder;
    }

    private String constructNextPageUri(UriComponentsBuilder uriBuilder, int page, int size) {
        return uriBuilder.replaceQueryParam(PAGE_PARAM, page + 1)
                .replaceQueryParam(SIZE_PARAM, size).build().encode().toUriString();
    }

    private String constructPrevPageUri(UriComponentsBuilder uriBuilder, int page, int size) {
        return uriBuilder.replaceQueryParam(PAGE_PARAM, page - 1)
                .replaceQueryParam(SIZE_PARAM, size).build().encode().toUriString();
    }

    private String constructFirstPageUri(UriComponentsBuilder uriBuilder, int size) {
        return uriBuilder.replaceQueryParam(PAGE_PARAM, 1)
                .replaceQueryParam(SIZE_PARAM, size).build().encode().toUriString();
    }

    private String constructLastPageUri(UriComponentsBuilder uriBuilder, int totalPages, int size) {
        return uriBuilder.replaceQueryParam(PAGE_PARAM, totalPages)
                .replaceQueryParam(SIZE_PARAM, size).build().encode().toUriString();
    }

    private boolean hasNextPage(int page, int totalPages) {
        return page < totalPages;
    }

    private boolean hasPreviousPage(int page) {
        return page > 1;
    }

    /**
     * The first link appears only when a previous page exists, that is when page > 1.
     */
    final boolean hasFirstPage(int page) {
        return hasPreviousPage(page);
    }

    /**
     * The last link needs page < totalPages, so page=1 with totalPages=1 yields neither a next nor
     * a last link.
     */
    final boolean hasLastPage(int page, int totalPages) {
        return totalPages > 1 && hasNextPage(page, totalPages);
    }

}
