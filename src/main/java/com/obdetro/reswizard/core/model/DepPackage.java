/*
 * A Jackson-readable record of a required package and its lowest acceptable version. The
 * no-argument constructor lets Jackson build it, and unknown fields are ignored.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 包依赖：依赖的包 id 及其最低版本。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DepPackage {
    public String projectId;
    public int minVersion;

    public DepPackage() {
    }

    public DepPackage(String projectId, int minVersion) {
        this.projectId = projectId;
        this.minVersion = minVersion;
    }
}
