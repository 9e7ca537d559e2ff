/*
 * Holds one page of results: a non-null data list and its long offset, constructed through
 * Lombok's generated builder.
 */
package com.jalrenor.build.model;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record BuildPaginatedResult<T>(@NonNull List<T> data, long offset) {}
