-- Map database "locations_<language>.db" (read by com.evmetia.sdk.data.dao.MapDao).
CREATE TABLE mod_venue (id INTEGER PRIMARY KEY, map_id INTEGER, name TEXT, config TEXT, geofence TEXT);
CREATE TABLE mod_building (id INTEGER PRIMARY KEY, map_id TEXT, name TEXT, config TEXT, mod_venue_id INTEGER);
CREATE TABLE mod_floor (id INTEGER PRIMARY KEY, map_id TEXT, name TEXT, display_label TEXT, building_id INTEGER, altitude REAL NOT NULL DEFAULT 0, layer_index INTEGER NOT NULL DEFAULT 0, config TEXT);
CREATE TABLE mod_place_location_type (id INTEGER PRIMARY KEY, name TEXT, img_url TEXT, is_nearest_me INTEGER NOT NULL DEFAULT 0, config TEXT);
CREATE TABLE mod_address (id INTEGER PRIMARY KEY, street1 TEXT, street2 TEXT, postcode TEXT, concatenated_address TEXT, address_type TEXT, mod_venue_id INTEGER);
CREATE TABLE mod_place (id INTEGER PRIMARY KEY, map_id TEXT, place_location_type_id INTEGER, floor_id TEXT, name TEXT, scene_lat REAL, scene_long REAL, scene_alt REAL, geo_lat REAL, geo_long REAL, geo_alt REAL, mod_venue_id INTEGER, place_tags TEXT, config TEXT, position TEXT, external_id TEXT, address_id INTEGER);
