// Stand-in for the maker's rationale hook: shown before a repeated request, which the executor makes.
package com.libii.utils.permission;

import android.content.Context;

public interface Rationale<T> {

    void showRationale(Context context, T data, RequestExecutor executor);
}
