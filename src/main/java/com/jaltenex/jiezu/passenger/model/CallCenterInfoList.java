/*
 * Serializable wrapper around a list of call-center and company phone entries.
 */
package com.jaltenex.jiezu.passenger.model;

import java.util.List;

public class CallCenterInfoList implements IModelBean {

    public List<CallCenterInfo> infoList;
}
