/*
 * Single-method callback that receives a result of type T, here a server reply.
 */
package com.nordetro.Common;

public interface ResponseCallback<T> {
    void onResponse(T response);
}
