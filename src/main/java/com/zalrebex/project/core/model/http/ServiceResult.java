package com.zalrebex.project.core.model.http;

/**
 * The app server's answer to a request: whether it succeeded, its body and the server's message.
 */
public class ServiceResult<T> {
    private boolean ok;
    private T body;
    private String message;

    public ServiceResult() {
    }

    public ServiceResult(boolean ok, T body, String message) {
        this.ok = ok;
        this.body = body;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
