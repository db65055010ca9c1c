-- Schema of the staff database (medinav3-staff.db), as read by StaffDao and the "staff" queries.
-- staff.config is JSON text:
-- {"image_url": "...",
--  "places": [{"link": {"is_prime": 1},
--              "details": {"id": 1, "map_id": "...", "name": "...", "address": "...",
--                          "latitude": 0.0, "longitude": 0.0, "website": "...",
--                          "config": "{\"config\":{\"preferred_parking\":\"<parking map id>\"}}",
--                          "languages": [], "biography": [], "published_work": [],
--                          "residencies": [], "certificates": [], "medical_school": [],
--                          "specialties": []},
--              "address": {"phone": "...", "fax": "..."}}]}
-- A place with a map_id is the place of that map id in the selected venue (details.id is that
-- place's id); one without is an outside place at latitude/longitude.
CREATE TABLE staff (
    id INTEGER PRIMARY KEY,
    venue_id INTEGER,
    first_name TEXT,
    middle_name TEXT,
    last_name TEXT,
    additional_info TEXT,
    image_url TEXT,
    config TEXT
);

CREATE TABLE staff_type (
    id INTEGER PRIMARY KEY,
    name TEXT,
    icon_url TEXT
);
