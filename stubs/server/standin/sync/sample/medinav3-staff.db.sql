-- Sample staff for medinav3-staff.db (schema: src/main/assets/schema/medinav3-staff.sql).
INSERT INTO staff_type VALUES (1, 'Doctor', 'icons/clinic.png');
INSERT INTO staff VALUES (1, 1, 'Ana', NULL, 'Lopez', 'Cardiology', NULL,
  '{"places": [{"link": {"is_prime": 1}, "details": {"id": 7, "map_id": "P-CLIN-1", "name": "Cardiology Clinic"}, "address": {"phone": "5550100"}}]}');
INSERT INTO staff VALUES (2, 1, 'Ben', 'J', 'Okafor', 'General Practice', NULL, '{"places": []}');
