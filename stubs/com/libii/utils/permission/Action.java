// Stand-in for the maker's permission callback: gets the permissions that a request granted or denied.
package com.libii.utils.permission;

public interface Action<T> {

    void onAction(T data);
}
