package kz.jalteren.simbase.nca.module.models;

/**
 * Result with a code, a message and a data string. Its fields are set only through the inner
 * Builder, which writes straight into one enclosing instance.
 */
public class Response {
    private String code;
    private String message;
    private String responseObject;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResponseObject() {
        return responseObject;
    }

    public static Builder newBuilder() {
        // The Builder is an inner class bound to a fresh Response, and its setters change that
        // Response directly.
        return new Response().new Builder();
    }

    public class Builder {
        private Builder() {
        }

        public Builder setCode(String code) {
            Response.this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            Response.this.message = message;
            return this;
        }

        public Builder setData(String data) {
            Response.this.responseObject = data;
            return this;
        }

        public Response build() {
            // Returns the same instance every time, so a setter called after build still changes
            // the built Response.
            return Response.this;
        }
    }
}
