-- Tables of the build-info module (PostgreSQL).
-- The module indexes the build-info JSON files stored in the *-build-info repositories: one `builds` row per
-- stored JSON, with its modules, artifacts, dependencies, properties and promotion statuses, plus the links of
-- builds to release bundles. The host's `nodes` / `node_props` tables are read, never written, by this module.
-- Times are epoch milliseconds. Ids come from the sequences below: the application takes them with nextval()
-- where it binds them itself (builds, modules, artifacts, dependencies), the column default fills the others.
-- Every statement is idempotent, so the file can be applied to an existing schema.

CREATE SEQUENCE IF NOT EXISTS builds_seq;
CREATE SEQUENCE IF NOT EXISTS build_props_seq;
CREATE SEQUENCE IF NOT EXISTS build_promotions_seq;
CREATE SEQUENCE IF NOT EXISTS build_modules_seq;
CREATE SEQUENCE IF NOT EXISTS build_artifacts_seq;
CREATE SEQUENCE IF NOT EXISTS build_dependencies_seq;

-- One row per stored build JSON. (build_name, build_number, build_date) identifies a build run in any repo.
-- No column of builds or build_modules may be named sha1: queries join them with build_artifacts and read an
-- unqualified sha1.
CREATE TABLE IF NOT EXISTS builds (
    build_id     BIGINT        NOT NULL DEFAULT nextval('builds_seq'),
    build_name   VARCHAR(1024) NOT NULL,
    build_number VARCHAR(1024) NOT NULL,
    build_date   BIGINT        NOT NULL,
    repo         VARCHAR(255)  NOT NULL,
    ci_url       TEXT,
    created      BIGINT        NOT NULL,
    created_by   VARCHAR(255),
    modified     BIGINT,
    modified_by  VARCHAR(255),
    immutable    BOOLEAN       NOT NULL DEFAULT FALSE,
    CONSTRAINT builds_pk PRIMARY KEY (build_id),
    CONSTRAINT builds_name_number_date_uq UNIQUE (build_name, build_number, build_date)
);
CREATE INDEX IF NOT EXISTS builds_repo_name_date_idx ON builds (repo, build_name, build_date);
CREATE INDEX IF NOT EXISTS builds_date_idx ON builds (build_date);

CREATE TABLE IF NOT EXISTS build_props (
    prop_id    BIGINT        NOT NULL DEFAULT nextval('build_props_seq'),
    build_id   BIGINT        NOT NULL,
    prop_key   VARCHAR(1024) NOT NULL,
    prop_value TEXT,
    CONSTRAINT build_props_pk PRIMARY KEY (prop_id)
);
CREATE INDEX IF NOT EXISTS build_props_build_id_idx ON build_props (build_id);

-- Promotion (release) statuses; the latest one of a build is the greatest (created, promotion_id).
CREATE TABLE IF NOT EXISTS build_promotions (
    promotion_id      BIGINT       NOT NULL DEFAULT nextval('build_promotions_seq'),
    build_id          BIGINT       NOT NULL,
    created           BIGINT       NOT NULL,
    created_by        VARCHAR(255),
    ci_user           VARCHAR(255),
    status            VARCHAR(255) NOT NULL,
    repo              VARCHAR(255),
    promotion_comment TEXT,
    CONSTRAINT build_promotions_pk PRIMARY KEY (promotion_id)
);
CREATE INDEX IF NOT EXISTS build_promotions_build_id_idx ON build_promotions (build_id, created);

CREATE TABLE IF NOT EXISTS build_modules (
    module_id      BIGINT       NOT NULL DEFAULT nextval('build_modules_seq'),
    build_id       BIGINT       NOT NULL,
    module_name_id TEXT         NOT NULL,
    module_type    VARCHAR(255),
    CONSTRAINT build_modules_pk PRIMARY KEY (module_id)
);
CREATE INDEX IF NOT EXISTS build_modules_build_id_idx ON build_modules (build_id);

CREATE TABLE IF NOT EXISTS build_artifacts (
    artifact_id   BIGINT       NOT NULL DEFAULT nextval('build_artifacts_seq'),
    module_id     BIGINT       NOT NULL,
    artifact_name TEXT,
    artifact_type TEXT,
    sha1          VARCHAR(128),
    md5           VARCHAR(128),
    CONSTRAINT build_artifacts_pk PRIMARY KEY (artifact_id)
);
CREATE INDEX IF NOT EXISTS build_artifacts_module_id_idx ON build_artifacts (module_id);
CREATE INDEX IF NOT EXISTS build_artifacts_sha1_idx ON build_artifacts (sha1);
CREATE INDEX IF NOT EXISTS build_artifacts_md5_idx ON build_artifacts (md5);

CREATE TABLE IF NOT EXISTS build_dependencies (
    dependency_id      BIGINT       NOT NULL DEFAULT nextval('build_dependencies_seq'),
    module_id          BIGINT       NOT NULL,
    dependency_name_id TEXT,
    dependency_scopes  TEXT,
    dependency_type    TEXT,
    sha1               VARCHAR(128),
    md5                VARCHAR(128),
    CONSTRAINT build_dependencies_pk PRIMARY KEY (dependency_id)
);
CREATE INDEX IF NOT EXISTS build_dependencies_module_id_idx ON build_dependencies (module_id);
CREATE INDEX IF NOT EXISTS build_dependencies_sha1_idx ON build_dependencies (sha1);
CREATE INDEX IF NOT EXISTS build_dependencies_md5_idx ON build_dependencies (md5);

-- Release bundle versions a build run belongs to (written only by attach/detach of a release bundle). A link names
-- the run by its coordinates, not by build_id: the host re-stores a build JSON (promotion, appended modules) as a
-- delete followed by an add, which gives the run a new build_id, and the links must survive that.
CREATE TABLE IF NOT EXISTS build_release_bundles (
    build_name     VARCHAR(1024) NOT NULL,
    build_number   VARCHAR(1024) NOT NULL,
    build_date     BIGINT        NOT NULL,
    bundle_repo    VARCHAR(255)  NOT NULL,
    bundle_name    VARCHAR(255)  NOT NULL,
    bundle_version VARCHAR(255)  NOT NULL,
    CONSTRAINT build_release_bundles_pk
        PRIMARY KEY (build_name, build_number, build_date, bundle_repo, bundle_name, bundle_version)
);
CREATE INDEX IF NOT EXISTS build_release_bundles_bundle_idx
    ON build_release_bundles (bundle_repo, bundle_name, bundle_version);
