-- Sample keyed queries for medinav3-query.db (schema: src/main/assets/schema/medinav3-query.sql).
INSERT INTO queries VALUES ('select_place_address_details',
  'SELECT street1, street2, postcode, concatenated_address, address_type, mod_venue_id FROM mod_address', 'address', NULL);
INSERT INTO queries VALUES ('select_cafeterias',
  'SELECT * FROM mod_place WHERE mod_venue_id = :venue AND place_location_type_id = :type ORDER BY name', 'place', '{"venue": "1", "type": "30"}');
INSERT INTO queries VALUES ('select_all_doctors',
  'SELECT * FROM staff WHERE venue_id = :venue ORDER BY last_name', 'medinav3-staff', '{"venue": "1"}');
