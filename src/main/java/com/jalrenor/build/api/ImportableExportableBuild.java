package com.jalrenor.build.api;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One build of a legacy build export ({@code builds/**}{@code /build*.xml}), read by
 * {@link com.jalrenor.build.xml.BuildJaxbAdapter}.
 * <p>
 * The file's elements are named after the properties below; unknown elements are ignored.
 * Example:
 * <pre>{@code
 * <build>
 *     <buildName>my-build</buildName>
 *     <buildNumber>12</buildNumber>
 *     <buildStarted>2024-05-01T10:15:30.123+0000</buildStarted>
 *     <buildRepo>artifactory-build-info</buildRepo>
 *     <json>{"name":"my-build","number":"12",...}</json>
 * </build>
 * }</pre>
 * {@code buildRepo} may be missing or blank (the default build-info repository is used then);
 * {@code json} is the whole build-info document.
 */
@Data
@XmlRootElement(name = "build")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportableExportableBuild {
    private String buildName;
    private String buildNumber;
    private String buildStarted;
    private String buildRepo;
    private String json;
}
