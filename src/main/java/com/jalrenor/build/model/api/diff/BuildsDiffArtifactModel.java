package com.jalrenor.build.model.api.diff;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An artifact in a builds diff.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BuildsDiffArtifactModel extends BuildsDiffBaseFileModel {
}
