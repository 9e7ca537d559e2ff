/*
 * Immutable API model pairing usedBy and producedBy lists; @Jacksonized lets Jackson deserialize
 * it through its Lombok builder.
 */
package com.jalrenor.build.model.api;

import com.jalrenor.build.acl.model.ProducedBy;
import com.jalrenor.build.acl.model.UsedBy;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class ArtifactBuildsModel {
    List<UsedBy> usedBy;
    List<ProducedBy> producedBy;
}
