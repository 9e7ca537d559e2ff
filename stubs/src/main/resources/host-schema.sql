-- A plain stand-in for the host (Artifactory), not part of the module: the host's index of stored files.
CREATE TABLE IF NOT EXISTS nodes (
    node_id       BIGSERIAL PRIMARY KEY,
    node_type     SMALLINT      NOT NULL,
    repo          VARCHAR(255)  NOT NULL,
    node_path     VARCHAR(1024) NOT NULL,
    node_name     VARCHAR(255)  NOT NULL,
    created       BIGINT        NOT NULL,
    created_by    VARCHAR(64),
    modified      BIGINT        NOT NULL,
    modified_by   VARCHAR(64),
    updated       BIGINT        NOT NULL,
    bin_length    BIGINT        NOT NULL,
    sha1_actual   VARCHAR(64),
    sha1_original VARCHAR(1024),
    md5_actual    VARCHAR(64),
    md5_original  VARCHAR(1024),
    sha256        VARCHAR(64),
    content       BYTEA,
    CONSTRAINT nodes_repo_path_name UNIQUE (repo, node_path, node_name)
);
CREATE INDEX IF NOT EXISTS nodes_sha1_actual_idx ON nodes (sha1_actual);
CREATE INDEX IF NOT EXISTS nodes_md5_actual_idx ON nodes (md5_actual);

CREATE TABLE IF NOT EXISTS node_props (
    prop_id    BIGSERIAL PRIMARY KEY,
    node_id    BIGINT        NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    prop_key   VARCHAR(255)  NOT NULL,
    prop_value VARCHAR(4000)
);
CREATE INDEX IF NOT EXISTS node_props_node_id_idx ON node_props (node_id);
CREATE INDEX IF NOT EXISTS node_props_key_value_idx ON node_props (prop_key, prop_value);
