create table if not exists meta_variable_categories (
    data_category_id bigint primary key,
    data_transfer_group_id bigint
);

create table if not exists meta_variables (
    variable_id bigint primary key,
    variable_name varchar(255) not null,
    owner varchar(255),
    unit varchar(255),
    description varchar(4000),
    rdb_source varchar(255),
    variable_status varchar(30) not null,
    logging_required char(1) not null,
    obsolete_since_utc timestamp,
    data_category_id bigint,
    locked char(1)
);

create table if not exists meta_hierarchies (
    hierarchy_id bigint primary key,
    hierarchy_name varchar(255) not null,
    node_path varchar(4000) not null,
    description varchar(4000),
    parent_id bigint
);

create table if not exists meta_hierarchy_variables (
    hierarchy_id bigint not null,
    variable_id bigint not null,
    registered_for_logging char(1) not null
);

create table if not exists variable_changes (
    change_id bigint primary key,
    old_name varchar(255),
    new_name varchar(255),
    new_unit varchar(255),
    new_description varchar(4000),
    status varchar(30) not null,
    error_msg varchar(4000),
    status_at_utc timestamp,
    group_id bigint
);
