package com.valbevan.service.kbdrmsrv.impl;

import java.util.Map;

/**
 * Answer of one HttpHelper request.
 */
public interface INetworkEventCallback {
    /** data holds the response body under "result". */
    void OnSuccess(Map<String, String> data);

    /** params are the request's own parameters. */
    void OnFail(Map<String, String> params);
}
