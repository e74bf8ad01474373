/*
 * Stand-in for mesosphere.marathon.client.MarathonClient of marathon-client 0.6.3 (the version
 * Maven Central serves), which lacks getInstance(String, feign.Client, RequestInterceptor...): this
 * class takes its place and builds the Feign Marathon proxy the same way (Gson encoder/decoder,
 * MarathonException for error answers, JSON Accept/Content-Type headers), with the given Feign
 * client when there is one.
 */
package mesosphere.marathon.client;

import feign.Client;
import feign.Feign;
import feign.RequestInterceptor;
import feign.Response;
import feign.codec.ErrorDecoder;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;

import java.io.IOException;
import java.util.Arrays;

import mesosphere.client.common.ModelUtils;
import mesosphere.marathon.client.model.v2.ErrorResponse;

public class MarathonClient {

    public static Marathon getInstance(String endpoint) {
        return getInstance(endpoint, new RequestInterceptor[0]);
    }

    public static Marathon getInstance(String endpoint, RequestInterceptor... interceptors) {
        return getInstance(endpoint, null, interceptors);
    }

    public static Marathon getInstance(String endpoint, Client client, RequestInterceptor... interceptors) {
        Feign.Builder builder = Feign.builder()
                .encoder(new GsonEncoder(ModelUtils.GSON))
                .decoder(new GsonDecoder(ModelUtils.GSON))
                .errorDecoder(new MarathonErrorDecoder());
        if (client != null) {
            builder.client(client);
        }
        if (interceptors != null) {
            builder.requestInterceptors(Arrays.asList(interceptors));
        }
        builder.requestInterceptor(template -> {
            template.header("Accept", "application/json");
            template.header("Content-Type", "application/json");
        });
        return builder.target(Marathon.class, endpoint);
    }

    /**
     * A 4xx answer carries Marathon's error details when its body reads as an ErrorResponse.
     */
    static class MarathonErrorDecoder implements ErrorDecoder {
        @Override
        public Exception decode(String methodKey, Response response) {
            if (response.status() >= 400 && response.status() < 500) {
                try {
                    ErrorResponse error = ModelUtils.GSON.fromJson(response.body().asReader(), ErrorResponse.class);
                    return new MarathonException(response.status(), response.reason(), error);
                } catch (IOException e) {
                    // no readable body: the plain exception below
                }
            }
            return new MarathonException(response.status(), response.reason());
        }
    }
}
