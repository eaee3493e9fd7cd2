// Stand-in for the maker's request executor: makes the request that a rationale held back.
package com.libii.utils.permission;

public interface RequestExecutor {

    void execute();
}
