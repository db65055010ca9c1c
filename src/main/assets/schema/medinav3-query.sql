-- Query database "medinav3-query.db": keyed SQL with named parameters (params: JSON name -> value).
CREATE TABLE queries (query_key TEXT PRIMARY KEY, sql_query TEXT, model TEXT, params TEXT);
