/*
 * Runs a callback inside a Spring-managed transaction. runTx and runSupplierTx join or start one.
 */
package com.jalrenor.build.tx;

import java.util.function.Supplier;

import lombok.NonNull;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Build transaction runner wraps classic Spring {@link Transactional} method.
 */
public class BuildTxRunner {
    @Transactional
    public void runTx(@NonNull Runnable runnable) {
        runnable.run();
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so this work commits or rolls back on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void runTxNew(@NonNull Runnable runnable) {
        runnable.run();
    }

    @Transactional
    public <T> @NonNull T runSupplierTx(@NonNull Supplier<T> supplier) {
        return supplier.get();
    }

}
