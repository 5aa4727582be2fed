package flipboard.json;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Lets Retrofit read response bodies into the app's models, and write request bodies, through
 * JsonParser. A body that is not valid JSON for the type fails the call with an IOException.
 */
public class ResponseConverterFactory extends Converter.Factory {
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return (Converter<ResponseBody, Object>) body -> {
            // bytes() reads the whole body and closes it.
            Object value = JsonParser.parse(body.bytes(), type);
            if (value == null) {
                throw new IOException("cannot read the response as " + type);
            }
            return value;
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return (Converter<Object, RequestBody>) value -> RequestBody.create(JSON, JsonParser.toJson(value));
    }
}
