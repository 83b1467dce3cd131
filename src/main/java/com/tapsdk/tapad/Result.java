package com.tapsdk.tapad;

/**
 * Immutable holder for two values; DialogClickListener reads first as a success flag.
 */
public final class Result<F, S> {
    public final F first;
    public final S second;

    public Result(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
