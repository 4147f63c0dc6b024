/*
 * Holds the status, header map and body of one HTTP response, and pulls cookie name/value pairs
 * out of its Set-Cookie headers.
 */
package com.ixveza.teosemployee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Response {
    private final int status;
    private final Map<String, List<String>> headerFields;
    private final String body;

    public Response(int status, Map<String, List<String>> headerFields, String body) {
        this.status = status;
        this.headerFields = headerFields;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public String body() {
        return body;
    }

    // Name to value of each Set-Cookie header
    public Map<String, String> cookies() {
        Map<String, String> cookies = new HashMap<>();
        List<String> cookieHeaders = headerFields.get("Set-Cookie");
        if (cookieHeaders != null) {
            for (String cookieHeader : cookieHeaders) {
                // Everything after the first ';' is dropped, and the split stops at the first '='
                // so an '=' inside the value survives. For example, "a=b=c; Path=/" gives a ->
                // "b=c".
                String[] nameValue = cookieHeader.split(";")[0].split("=", 2);
                // A header with no '=' is skipped. A repeated name keeps the value from the later
                // header.
                if (nameValue.length == 2) cookies.put(nameValue[0].trim(), nameValue[1].trim());
            }
        }
        return cookies;
    }
}
