package com.zalrebex.project.core.interfaces;

import com.zalrebex.project.core.model.http.ServiceResult;

/**
 * The steps of an asynchronous registration request, both on the main thread: before the request, and with its
 * result (null when the server could not be reached).
 */
public interface IRegistrationRequestsCallBack {
    Object onPreExecute();

    Object onPostExecute(ServiceResult<?> result);
}
