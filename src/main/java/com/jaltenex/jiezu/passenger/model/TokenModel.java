/*
 * Serializable bean carrying one token string, empty rather than null by default.
 */
package com.jaltenex.jiezu.passenger.model;

public class TokenModel implements IModelBean {
    public String token = "";
}
