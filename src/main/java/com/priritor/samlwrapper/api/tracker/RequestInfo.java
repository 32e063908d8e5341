package com.priritor.samlwrapper.api.tracker;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A snapshot of an incoming request, kept in the tracker (see {@link com.priritor.samlwrapper.api.Utils#createRequestInfo}).
 */
public class RequestInfo {

    public long timestamp;
    public String clusterNodeId;
    public String method;
    public String url;
    public String queryString;
    public String remoteAddress;
    public Map<String, List<String>> headers = new TreeMap<>();
}
