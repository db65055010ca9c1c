-- Sample venue rows for en_locations.db (schema: src/main/assets/schema/locations.sql).
INSERT INTO mod_venue VALUES (1, 1, 'Sample Campus', '{"offroute_threshold_inside": 8, "wheelchair_accessible": true}',
  '[{"lat": 40.0020, "lng": -75.0020}, {"lat": 40.0020, "lng": -74.9980}, {"lat": 39.9980, "lng": -74.9980}, {"lat": 39.9980, "lng": -75.0020}]');
INSERT INTO mod_building VALUES (1, 'B1', 'Main Building', '{"geofence": {"locations": [{"lat": 40.0008, "lng": -75.0008}, {"lat": 40.0008, "lng": -74.9995}, {"lat": 39.9998, "lng": -74.9995}, {"lat": 39.9998, "lng": -75.0008}]}}', 1);
INSERT INTO mod_building VALUES (2, 'B2', 'North Tower', '{"geofence": {"locations": [{"lat": 40.0018, "lng": -75.0008}, {"lat": 40.0018, "lng": -74.9995}, {"lat": 40.0012, "lng": -74.9995}, {"lat": 40.0012, "lng": -75.0008}]}}', 1);
INSERT INTO mod_building VALUES (3, 'outside', 'Outside', NULL, 1);
INSERT INTO mod_floor VALUES (1, 'B1-L0', 'Ground Floor', 'G', 1, 0, 0, '{"camera_latitude": 40.0003, "camera_longitude": -75.0002}');
INSERT INTO mod_floor VALUES (2, 'B1-L1', 'First Floor', '1', 1, 4, 1, '{}');
INSERT INTO mod_floor VALUES (3, 'B2-L0', 'Ground Floor', 'G', 2, 0, 0, '{}');
INSERT INTO mod_floor VALUES (4, 'outside', 'Outside', 'O', 3, 0, 0, '{}');
INSERT INTO mod_place_location_type VALUES (4, 'Entrance', 'icons/entrance.png', 1, NULL);
INSERT INTO mod_place_location_type VALUES (7, 'Parking', 'icons/parking.png', 1, '{"is_nearest_me": {"1": 1}}');
INSERT INTO mod_place_location_type VALUES (15, 'Elevator', 'icons/elevator.png', 0, NULL);
INSERT INTO mod_place_location_type VALUES (30, 'Cafeteria', 'icons/cafeteria.png', 1, NULL);
INSERT INTO mod_place_location_type VALUES (31, 'Restroom', 'icons/restroom.png', 1, NULL);
INSERT INTO mod_place_location_type VALUES (32, 'Clinic', 'icons/clinic.png', 0, NULL);
INSERT INTO mod_address VALUES (1, '1 Sample Road', 'North Tower', '00001', '1 Sample Road
North Tower, 00001', 'main', 1);
INSERT INTO mod_place VALUES (1, 'P-ENT-1', 4, '1', 'Main Entrance', 0, 0, 0, 40.0000, -75.0000, 0, 1, 'entrance', NULL, 'Inside', NULL, 1);
INSERT INTO mod_place VALUES (2, 'P-PARK-1', 7, '4', 'Visitor Parking A', 0, 0, 0, 40.0010, -75.0012, 0, 1, 'parking', '{"config": {"parking_message": "Pay at the exit"}}', 'Outside', NULL, NULL);
INSERT INTO mod_place VALUES (3, 'P-PARK-2', 7, '4', 'Visitor Parking B', 0, 0, 0, 39.9985, -74.9985, 0, 1, 'parking', NULL, 'Outside', NULL, NULL);
INSERT INTO mod_place VALUES (4, 'P-ELEV-1', 15, '1', 'Elevator 1', 0, 0, 0, 40.0002, -75.0001, 0, 1, NULL, NULL, 'Inside', NULL, NULL);
INSERT INTO mod_place VALUES (5, 'P-CAF-1', 30, '1', 'Cafeteria', 0, 0, 0, 40.0004, -75.0004, 0, 1, 'food coffee',
  '{"config": {"description": "Hot meals all day", "geofence": {"locations": [{"lat": 40.0006, "lng": -75.0006}, {"lat": 40.0006, "lng": -75.0002}, {"lat": 40.0002, "lng": -75.0002}, {"lat": 40.0002, "lng": -75.0006}]}}}', 'Inside', NULL, NULL);
INSERT INTO mod_place VALUES (6, 'P-REST-1', 31, '2', 'Restroom First Floor', 0, 0, 4, 40.0003, -75.0001, 4, 1, NULL, NULL, 'Inside', NULL, NULL);
INSERT INTO mod_place VALUES (7, 'P-CLIN-1', 32, '3', 'Cardiology Clinic', 0, 0, 0, 40.0015, -75.0003, 0, 1, 'heart', '{"config": {"phone_number": "5550100", "preferred_parking": "P-PARK-1"}}', 'Inside', 'EXT-100', 1);
INSERT INTO mod_place VALUES (8, 'P-ENT-2', 4, '3', 'North Entrance', 0, 0, 0, 40.0012, -75.0001, 0, 1, 'entrance', NULL, 'Inside', NULL, 1);
