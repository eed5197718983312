package dvms.driverplus.model;

/**
 * The reply of HttpPoster: code is the HTTP status, body the response body.
 */
public class HttpReply {

    private int code;
    private String body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
