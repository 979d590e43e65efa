package com.dortefen.mobile.middle.mis.base.route;

/**
 * Status and message of a processed request, with the object it produced (intent, fragment or
 * provider) as result.
 */
public class RouteResponse {
    private RouteStatus status;
    private String message;
    private Object result;

    public static RouteResponse assemble(RouteStatus status, String message) {
        RouteResponse response = new RouteResponse();
        response.status = status;
        response.message = message;
        return response;
    }

    public RouteStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
