// Stand-in for the help-center SDK's callback: a declared type only.
package com.zendesk.service;

public interface ZendeskCallback<T> {
    void onSuccess(T result);

    void onError(Object error);
}
