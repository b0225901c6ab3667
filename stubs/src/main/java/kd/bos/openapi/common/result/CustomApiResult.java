package kd.bos.openapi.common.result;

/** Stand-in for the platform's reply of a custom OpenAPI. */
public class CustomApiResult<T> {
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.data = data;
        return result;
    }

    public T getData() {
        return data;
    }
}
