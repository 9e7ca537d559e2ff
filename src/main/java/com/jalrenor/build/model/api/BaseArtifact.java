package com.jalrenor.build.model.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One action the current user may perform on an artifact (e.g. "download"), shown by the UI.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseArtifact {
    /**
     * This is the only field, so Lombok's equals and hashCode compare the action name alone.
     */
    private String name;
}
