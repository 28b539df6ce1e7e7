/*
 * Stand-in for the assistant SDK's NlgRequestInfo: the state an answer is spoken for, with its
 * screen params (name/attribute=value) and result params (name=value).
 */
package com.samsung.android.sdk.bixby.data;

import java.util.ArrayList;
import java.util.List;

public class NlgRequestInfo {
    private final String mRequestStateId;
    private final List<String> mScreenParams = new ArrayList<>();
    private final List<String> mResultParams = new ArrayList<>();

    public NlgRequestInfo(String requestStateId) {
        mRequestStateId = requestStateId;
    }

    public NlgRequestInfo addScreenParam(String parameterName, String attributeName, String attributeValue) {
        mScreenParams.add(parameterName + "/" + attributeName + "=" + attributeValue);
        return this;
    }

    public NlgRequestInfo addResultParam(String parameterName, String value) {
        mResultParams.add(parameterName + "=" + value);
        return this;
    }

    @Override
    public String toString() {
        return "NLG " + mRequestStateId + " " + mScreenParams + (mResultParams.isEmpty() ? "" : " result " + mResultParams);
    }
}
