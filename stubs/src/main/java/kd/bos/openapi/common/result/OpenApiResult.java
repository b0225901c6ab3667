package kd.bos.openapi.common.result;

/** Stand-in for the platform's reply of an OpenAPI call. */
public class OpenApiResult {
    private final Object data;

    public OpenApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
