package com.jalrenor.build.model.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of UI items.
 *
 * @param <T> the item type
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagingModel<T> {
    /** The total number of items; 0 when not computed */
    private long totalItems;
    private List<T> data;
}
