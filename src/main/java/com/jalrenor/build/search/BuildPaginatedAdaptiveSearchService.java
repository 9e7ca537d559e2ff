package com.jalrenor.build.search;

import com.google.common.collect.Lists;
import com.jalrenor.build.acl.model.BuildsSearchFilter;
import com.jalrenor.build.model.BuildPaginatedResult;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.NonNull;

/**
 * This builds the pagination object based on the given search filter, with adaptive fetch limits.
 * The fetch function will be called with an advancing offset and an adaptive (dynamic) limit.
 * It will be executed repeatedly until the required data items are gathered (based on the original values of the offset & limit).
 * The pagination offset will be incremented according to the number of items fetched from the search.
 *
 * The adaptive fetch limit starts at the requested search limit and cap at `maxFetchLimit`.
 *
 * Using this class, the pagination offset will be correct even if we filter out items from the fetched search data.
 *
 * @param <T> the type of items to fetch
 * @see BuildPaginatedSearchService for fixed fetch limits
 */
public class BuildPaginatedAdaptiveSearchService<T> {

    private final Function<BuildsSearchFilter, List<T>> searchFunction;
    private final Predicate<T> itemFilter;
    private final long maxFetchLimit;

    public BuildPaginatedAdaptiveSearchService(@NonNull Function<BuildsSearchFilter, List<T>> searchFunction, long maxFetchLimit) {
        this(searchFunction, maxFetchLimit, null);
    }

    public BuildPaginatedAdaptiveSearchService(@NonNull Function<BuildsSearchFilter, List<T>> searchFunction, long maxFetchLimit, @Nullable Predicate<T> itemFilter) {
        this.searchFunction = searchFunction;
        this.itemFilter = itemFilter;
        this.maxFetchLimit = maxFetchLimit;
    }

    @NonNull
    public BuildPaginatedResult<T> search(@NonNull BuildsSearchFilter searchFilter) {
        long recordsLimit = searchFilter.getLimit();
        long recordsOffset = searchFilter.getOffset();
        long fetchLimit = recordsLimit;
        List<T> dataToReturn = Lists.newArrayList();
        while (dataToReturn.size() < recordsLimit) {
            searchFilter.setOffset(recordsOffset);
            searchFilter.setLimit(fetchLimit);

            // Fetch the data
            List<T> fetchedData = searchFunction.apply(searchFilter);

            // If no records were served from offset - no more data to serve.
            if (fetchedData.isEmpty()) {
                break;
            }

            for (T fetchedItem : fetchedData) {
                recordsOffset++;
                // Filter the data
                if (itemFilter == null || itemFilter.test(fetchedItem)) {
                    dataToReturn.add(fetchedItem);
                }
                if (dataToReturn.size() >= recordsLimit) {
                    break;
                }
            }
            // Increment the limit and try again. The limit cannot exceed the provided maxFetchLimit.
            fetchLimit = Math.min(fetchLimit * 2, maxFetchLimit);
        }

        return BuildPaginatedResult.<T>builder()
                .data(dataToReturn)
                .offset(recordsOffset)
                .build();
    }
}
